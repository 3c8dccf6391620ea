/*
 * Robolectric tests for playback and tracking. A local HTTP server on a free port collects request
 * paths into a queue, and the mediastream.trackHost property points tracking at it. playAndTrack
 * runs a VOD stream started by hand and a LIVE stream started by autoPlay, and checks that the
 * first two requests are a ping and a start event under "/s/". queryStrings checks how the config
 * builds the stream and ad query strings.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {

    private LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();

    private void playAndTrack(MediastreamPlayerConfig.PlayerType type, boolean autoPlay, String media, String track) throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig("abc", type, "account");
        config.customerID = "customer";
        config.autoPlay = autoPlay;
        // The shadow only knows media registered at this exact URL, 60000 ms long, so it must
        // match the one MediastreamPlayer builds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/" + media + "/abc.m3u8?sdk=true&c=customer"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediastreamPlayer player = new MediastreamPlayer(RuntimeEnvironment.getApplication(), config);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        // Running the main looper delivers onPrepared, which starts playback only when autoPlay is
        // set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(autoPlay, mediaPlayer.isPlaying());
        if (!autoPlay) {
            // One injected buffering start makes the expected Vv value 1 on this path; the
            // autoPlay path injects none and expects 0.
            shadowOf(mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            player.play();
        }
        assertTrue(mediaPlayer.isPlaying());
        String path = "track/" + player.getUniqueID() + "/" + track + "/abc\\?LE=account&YB=customer&Wo="
                + player.getSessionID() + "&iG=" + player.getUniqueID()
                + "&jE=30&Vv=" + (autoPlay ? 0 : 1) + ".*&md=60000.*&pt=android&es=media\\.example&Du=\\d+&_=\\d+";
        String ping = this.requests.poll(10, TimeUnit.SECONDS);
        String startEvent = this.requests.poll(10, TimeUnit.SECONDS);
        // Releasing before the asserts stops pinging even when a match then fails.
        player.release();
        assertTrue(ping, ping.matches("/" + path));
        assertTrue(startEvent, startEvent.matches("/s/" + path));
    }

    @Test
    public void playsCountsStallsAndTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        // This must be set before any player is created so the tracker sends its requests to the
        // local server.
        System.setProperty("mediastream.trackHost", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        playAndTrack(MediastreamPlayerConfig.PlayerType.VOD, false, "video", "media");
        playAndTrack(MediastreamPlayerConfig.PlayerType.LIVE, true, "live-stream-playlist", "live");
        server.stop(0);
    }

    @Test
    public void queryStrings() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig("abc");
        assertEquals("?sdk=true", config.getUrlQueryString());
        config.accessToken = "t";
        config.customerID = "c";
        config.addAdCustomParameter("a", "1");
        config.addAdCustomParameter("b", "2");
        // Without an access token or customer ID only sdk=true appears. Ad custom parameters never
        // enter the stream query; they go to the ad query after mobile=true, in insertion order.
        assertEquals("?sdk=true&access_token=t&c=c", config.getUrlQueryString());
        assertEquals("?mobile=true&a=1&b=2", config.getAdQueryString());
    }
}
