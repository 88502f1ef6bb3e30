/*
 * Robolectric tests for MeditationAudioService driven through JsBridge: each bridge call is
 * followed by TestApp.deliver, and time moves by idling the main looper so the one-second ticks
 * run. Every MediaPlayer created is collected, so tests can find the ambient, interval-bell and
 * end-bell players by source and read their state.
 */
package com.norvabex.wuribushangxiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MeditationAudioServiceTest {
    static final String AMBIENT = "https://example.invalid/rain.mp3";
    static final String BELL = "https://example.invalid/bell.mp3";
    static final String END = "https://example.invalid/end.mp3";

    private final List<MediaPlayer> players = new ArrayList<>();
    private JsBridge bridge;
    private ServiceController<MeditationAudioService> svc;

    @Before
    public void setUp() {
        for (String u : new String[]{AMBIENT, BELL, END}) {
            // The ambient source runs ten minutes and each bell three seconds; all take 100 ms to
            // prepare, which is why bell checks allow a little extra time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(u)),
                    new MediaInfo(u.equals(AMBIENT) ? 600_000 : 3000, 100));
        }
        // Records every player, including released ones, so counts reflect how many were ever
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        bridge = TestApp.bridge(Robolectric.setupActivity(MainActivity.class));
    }

    private void start(int totalSec, int intervalSec) {
        // Volume 0.5 and the title are later checked against the ambient player and the
        // notification.
        bridge.medStart(AMBIENT, BELL, END, totalSec, intervalSec, 0.5f, "晨坐");
        svc = TestApp.deliver(MeditationAudioService.class, null);
    }

    private void control(Runnable call) {
        call.run();
        TestApp.deliver(MeditationAudioService.class, svc);
    }

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<MediaPlayer> playersOf(String url) {
        List<MediaPlayer> out = new ArrayList<>();
        for (MediaPlayer p : players) if (shadowOf(p).getSourceUri().toString().equals(url)) out.add(p);
        return out;
    }

    @Test
    public void startFromBridgeCountsDownWithAmbientSound() {
        start(600, 0);
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("晨坐", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(600, bridge.medGetRemaining());
        // Ten seconds of idle time run ten ticks, taking 600 down to 590.
        advance(10_000);
        assertEquals(590, bridge.medGetRemaining());
        MediaPlayer ambient = playersOf(AMBIENT).get(0);
        assertTrue(ambient.isPlaying());
        assertTrue(ambient.isLooping());
        assertEquals(0.5f, shadowOf(ambient).getLeftVolume(), 0f);
    }

    @Test
    public void pauseResumeVolumeIntervalBellsAndEnd() {
        start(50, 20);
        advance(5_000);
        MediaPlayer ambient = playersOf(AMBIENT).get(0);

        // 暂停：倒数与背景音都停住；继续从原处接着走
        control(bridge::medPause);
        // Remaining stays at 45 through 30 seconds of pause, since pause removes the queued tick.
        advance(30_000);
        assertEquals(45, bridge.medGetRemaining());
        assertFalse(ambient.isPlaying());
        control(bridge::medResume);
        assertTrue(ambient.isPlaying());
        control(() -> bridge.medSetVolume(0.2f));
        assertEquals(0.2f, shadowOf(ambient).getLeftVolume(), 0f);

        // 第 20、40 秒各敲一次间隔钟
        advance(15_000);
        // Resuming at elapsed 5, 15 more ticks reach 20 and 20 more reach 40; the extra 500 ms
        // covers the second bell's preparation.
        assertEquals(1, playersOf(BELL).size());
        assertEquals(30, bridge.medGetRemaining());
        advance(20_500);
        assertEquals(2, playersOf(BELL).size());
        assertTrue(playersOf(BELL).get(1).isPlaying());

        // 到 0：背景音停，敲结束钟，钟声结束服务停止
        advance(10_000);
        assertEquals(0, bridge.medGetRemaining());
        // The last tick fires 500 ms before this window ends, leaving 100 ms for the end bell to
        // prepare; END means the ambient player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ambient).getState());
        assertTrue(playersOf(END).get(0).isPlaying());
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        // The 3-second end bell completes within the next 3.5 seconds, and its completion stops
        // the service.
        advance(3_500);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertTrue(shadowOf(svc.get()).isForegroundStopped());
    }

    @Test
    public void stopEndsSessionAndWithoutEndBellTimerStopsAtOnce() {
        start(600, 0);
        advance(2_000);
        control(bridge::medStop);
        assertEquals(0, bridge.medGetRemaining());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playersOf(AMBIENT).get(0)).getState());

        // An empty interval bell and a null end bell create no player, so only the two ambient
        // players exist, and the timer stops right as it reaches 0.
        bridge.medStart(AMBIENT, "", null, 3, 0, 1f, null);
        svc = TestApp.deliver(MeditationAudioService.class, null);
        advance(3_000);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals(2, players.size());
    }
}
