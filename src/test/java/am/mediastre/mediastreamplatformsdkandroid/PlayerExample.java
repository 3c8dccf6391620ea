/*
 * Runs an autoPlay VOD player for manual observation and asserts nothing. Every data source yields
 * 60 s of media with a 1 s buffer underrun at 5 s, and the shadow's video height is forced to 720
 * so getHeight reports it. Idling the main looper prepares and starts playback, and idleFor
 * advances the player clock past the underrun. The real sleeps keep the run alive about 32 s of
 * wall-clock time before pausing and releasing.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
                info.scheduleBufferUnderrunAtOffset(5000, 1000);
                return info;
            }
        });
        MediastreamPlayerConfig config = new MediastreamPlayerConfig("abc123", MediastreamPlayerConfig.PlayerType.VOD, "account1");
        config.customerID = "customer1";
        config.accessToken = "token1";
        config.autoPlay = true;
        MediastreamPlayer player = new MediastreamPlayer(RuntimeEnvironment.getApplication(), config);
        ReflectionHelpers.setField(shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")), "videoHeight", 720);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(31000);
        player.pause();
        player.release();
    }
}
