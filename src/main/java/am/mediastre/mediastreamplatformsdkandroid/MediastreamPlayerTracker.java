/*
 * Reports playback to a tracking host through periodic HTTP GET pings. The constructor picks the
 * host from the config environment and takes the player's unique ID. startTrackPing runs PingTask
 * on a Timer. Each run builds a URL from the config and the player's current metrics and hands it
 * to SendTrackDataTask, which sends it in the background and ignores the response. firstStart is
 * shared between the ping runs and the query builder, so the first start event is sent once and
 * carries the time since canPlayDate. stopTrackPing ends the cycle.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MediastreamPlayerTracker {

    private String TRACK_HOST = "";
    private static String TRACK_HOST_PROD = "https://track.example/";
    private static String TRACK_HOST_QA = "https://qa.track.example/";
    private MediastreamPlayerConfig config;
    private MediastreamPlayer player;
    private static Integer PING_INTERVAL_SECONDS = 30;
    private boolean firstStart;
    private Timer pingTimer;
    private String uniqueID;
    private Date canPlayDate;

    public MediastreamPlayerTracker(MediastreamPlayer player, MediastreamPlayerConfig config) {
        this.player = player;
        this.config = config;
        this.firstStart = true;
        if (config.environment == MediastreamPlayerConfig.Environment.QA) {
            this.TRACK_HOST = this.TRACK_HOST_QA;
        } else {
            this.TRACK_HOST = this.TRACK_HOST_PROD;
        }
        // A "mediastream.trackHost" system property, when set, overrides the host chosen from the
        // environment.
        this.TRACK_HOST = System.getProperty("mediastream.trackHost", this.TRACK_HOST);
        this.uniqueID = player.getUniqueID();
    }

    public void setCanPlayDate(Date date) {
        this.canPlayDate = date;
    }

    public void startTrackPing() {
        this.pingTimer = new Timer();
        // A delay of 0 makes the first ping fire at once. The period is 30 * 1000 = 30000 ms.
        this.pingTimer.schedule(new PingTask(), 0, PING_INTERVAL_SECONDS * 1000);
    }

    public void stopTrackPing() {
        // Does nothing when no timer is running, so repeated calls are harmless.
        if (this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer.purge();
            this.pingTimer = null;
        }
    }

    private class PingTask extends TimerTask {
        public void run() {

            // The regular ping is sent before the start event. Because firstStart is still true
            // here, this ping also carries the elapsed-time parameter.
            track(false);
            if (firstStart) {
                track(true);
            }
            // Runs after both track calls, which read player.getWaitingCount() into their query
            // strings.
            player.clearWaitingCount();

        }
    }

    final private void track(boolean startEvent) {
        String querystring = this.getUrlQueryString();
        String type = "media";
        if (this.config.type == MediastreamPlayerConfig.PlayerType.LIVE) {
            type = "live";
        }
        String trackUrl = this.TRACK_HOST;
        if (startEvent) {
            trackUrl += "s/";
        }
        trackUrl += "track/" + this.uniqueID + "/" + type + "/" + this.config.id + querystring;
        // The flag is cleared only after the query string is built, so the start event still sees
        // firstStart true.
        if (startEvent) {
            this.firstStart = false;
        }

        new SendTrackDataTask().execute(trackUrl);
    }

    private String getUrlQueryString() {
        String querystring = "";

        querystring += "?LE=" + this.config.accountID;
        if (this.config.customerID != null) {
            querystring += "&YB=" + this.config.customerID;
        }
        querystring += "&Wo=" + player.getSessionID();
        querystring += "&iG=" + this.uniqueID;
        querystring += "&jE=" + MediastreamPlayerTracker.PING_INTERVAL_SECONDS;
        querystring += "&Vv=" + player.getWaitingCount();

        Integer height = player.getHeight();
        Integer bitrate = player.getBitrate();
        Long bandwidth = player.getBandwidth();
        Integer duration = player.getDuration();
        long currentPosition = player.getCurrentPosition();
        String hostname = player.getHostname();

        // Each metric is added only when it is positive. Zero or negative values are left out.
        if (height > 0) {
            querystring += "&VH=" + height;
        }
        if (bitrate > 0) {
            querystring += "&cP=" + bitrate;
        }
        if (bandwidth > 0) {
            querystring += "&bw=" + bandwidth;
        }
        if (duration > 0) {
            querystring += "&md=" + duration;
        }
        if (currentPosition > 0) {
            querystring += "&CT=" + currentPosition;
        }
        if (player != null) {
            querystring += "&pt=" + player;
        }
        if (hostname != null) {
            querystring += "&es=" + hostname;
        }

        // For example, if canPlayDate was 1000 ms before now, this appends "&Du=1000". It only
        // happens while firstStart is true.
        if (this.firstStart && this.canPlayDate != null) {
            long millis = (new Date()).getTime() - this.canPlayDate.getTime();
            querystring += "&Du=" + millis;
        }

        // Appending the current time in milliseconds gives each URL a distinct value.
        querystring += "&_=" + (new Date()).getTime();

        return querystring;
    }

    private class SendTrackDataTask extends AsyncTask<String, Void, Void> {

        /**
         * Opening the input stream is what sends the request, and the body is never read. Any
         * exception from parsing, connecting or reading is swallowed. The finally block closes
         * whatever was opened.
         */
        protected Void doInBackground(String... params) {
            String trackUrl = params[0];
            URL url;
            HttpURLConnection urlConnection = null;
            InputStream inStream = null;
            try {
                url = new URL(trackUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                inStream = urlConnection.getInputStream();
            } catch (Exception e) {
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }
    }

}
