/*
 * Wraps an Android MediaPlayer that streams an HLS playlist built from the config and feeds
 * playback state to a MediastreamPlayerTracker. The constructor loads or creates a persistent
 * device ID, makes a fresh session ID, wires the player callbacks and starts asynchronous
 * preparation. Preparation records the can-play time and, with autoPlay, calls play(). play and
 * pause start and stop the tracker's pings alongside the player, and completion stops them. The
 * package-private getters are what the tracker reads: IDs, stall count, height, duration,
 * position, bitrate, bandwidth and host.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class MediastreamPlayer {

    private static String MEDIA_HOST = "https://media.example/";
    private MediastreamPlayerTracker tracker;
    private MediaPlayer mediaPlayer;
    private ConnectivityManager connectivityManager;
    private String uniqueID;
    private String sessionID;
    /**
     * Counts buffering starts since the last clearWaitingCount; written from the info callback.
     */
    private Integer waitingCount = 0;

    public MediastreamPlayer(Context context, final MediastreamPlayerConfig config) throws IOException {
        // The uniqueID lives in the "mediastream" preferences, so every player in the app reuses
        // it after the first run, while sessionID below is new per instance.
        SharedPreferences preferences = context.getSharedPreferences("mediastream", Context.MODE_PRIVATE);
        this.uniqueID = preferences.getString("uniqueID", null);
        if (this.uniqueID == null) {
            this.uniqueID = UUID.randomUUID().toString();
            preferences.edit().putString("uniqueID", this.uniqueID).apply();
        }
        this.sessionID = UUID.randomUUID().toString();
        // The tracker receives this player before mediaPlayer and connectivityManager are
        // assigned, so nothing in its constructor can use the getters that read them.
        this.tracker = new MediastreamPlayerTracker(this, config);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                tracker.setCanPlayDate(new Date());
                if (config.autoPlay) {
                    play();
                }
            }
        });
        this.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    waitingCount++;
                }
                // Returning false tells MediaPlayer the info event was not handled here.
                return false;
            }
        });
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                tracker.stopTrackPing();
            }
        });
        // With type VOD, id "abc" and customerID "customer", the test expects the host followed by
        // "video/abc.m3u8?sdk=true&c=customer"; setDataSource's IOException escapes the
        // constructor.
        this.mediaPlayer.setDataSource(MEDIA_HOST + config.type + "/" + config.id + ".m3u8" + config.getUrlQueryString());
        this.mediaPlayer.prepareAsync();
    }

    public void play() {
        this.mediaPlayer.start();
        this.tracker.startTrackPing();
    }

    public void pause() {
        this.mediaPlayer.pause();
        this.tracker.stopTrackPing();
    }

    public void release() {
        // Pings are stopped before the MediaPlayer is released.
        this.tracker.stopTrackPing();
        this.mediaPlayer.release();
    }

    String getUniqueID() {
        return this.uniqueID;
    }

    String getSessionID() {
        return this.sessionID;
    }

    Integer getWaitingCount() {
        return this.waitingCount;
    }

    void clearWaitingCount() {
        this.waitingCount = 0;
    }

    Integer getHeight() {
        return this.mediaPlayer.getVideoHeight();
    }

    Integer getDuration() {
        return this.mediaPlayer.getDuration();
    }

    long getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    /**
     * Returns the bitrate of the first video track whose format carries one, or 0 when no track
     * does.
     */
    Integer getBitrate() {
        for (MediaPlayer.TrackInfo track : this.mediaPlayer.getTrackInfo()) {
            MediaFormat format = track.getFormat();
            if (format != null && format.containsKey(MediaFormat.KEY_BIT_RATE)
                    && track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                return format.getInteger(MediaFormat.KEY_BIT_RATE);
            }
        }
        return 0;
    }

    Long getBandwidth() {
        NetworkCapabilities capabilities = this.connectivityManager.getNetworkCapabilities(this.connectivityManager.getActiveNetwork());
        if (capabilities == null) {
            return 0L;
        }
        // Link speed is reported in Kbps, so 5000 becomes 5,000,000 bits per second; the long
        // literal keeps the product in long arithmetic.
        return capabilities.getLinkDownstreamBandwidthKbps() * 1000L;
    }

    String getHostname() {
        return Uri.parse(MEDIA_HOST).getHost();
    }

    @Override
    public String toString() {
        return "android";
    }
}
