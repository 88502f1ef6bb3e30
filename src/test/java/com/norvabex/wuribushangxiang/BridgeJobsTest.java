/*
 * Robolectric tests that call JsBridge methods on the bridge of a set-up MainActivity and check
 * what each does on the Android side: widget views, the sutra audio service's states and
 * notification, downloads with progress callbacks into the page, image sharing through a content
 * URI, printing, chunked speech, backup files and copy-then-launch. Each bridge call aimed at the
 * audio service is followed by TestApp.deliver, given null the first time and the returned
 * controller after that. Work on background threads is awaited by pumping the main looper and
 * watching the scripts the WebView evaluates.
 */
package com.norvabex.wuribushangxiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeJobsTest.RecordingPrintManager.class)
public class BridgeJobsTest {

    /** 记下交给系统打印的作业（Robolectric 没有打印服务）。 */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Reset and read by the print test; the replacement print records the job name and returns
         * no job.
         */
        static String lastJobName;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            lastJobName = name;
            return null;
        }
    }

    private Application app;
    private Activity activity;
    private WebView page;
    private JsBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = TestApp.bridge(activity);
        page = TestApp.webView(activity);
        // Forgets activities started during setup so later checks only see starts made by the test
        // itself.
        shadowOf(app).clearNextStartedActivities();
    }

    /** 逐个执行主线程任务，收集页面收到的回调，直到出现 marker（后台线程完成）。 */
    private List<String> pageCallsUntil(String marker) throws InterruptedException {
        // Runs one task at a time because getLastEvaluatedJavascript holds only the newest script;
        // reading it after each task records every callback before the next one replaces it, and
        // the loop fails after 10 seconds listing what it saw.
        List<String> calls = new ArrayList<>();
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            // When the looper is idle the loop sleeps 10 ms so background threads get a chance to
            // post.
            if (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(10); continue; }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js = shadowOf(page).getLastEvaluatedJavascript();
            // A script equal to the last one recorded is skipped, since it stays current across
            // unrelated tasks.
            if (js != null && (calls.isEmpty() || !calls.get(calls.size() - 1).equals(js))) calls.add(js);
            if (js != null && js.contains(marker)) return calls;
        }
        throw new AssertionError("no " + marker + " in " + calls);
    }

    /**
     * Polls for a recorded activity start, draining the main looper on each pass so work the
     * bridge posted back there gets to run; fails after 10 seconds.
     */
    private Intent nextStartedActivity() throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null) return i;
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    /**
     * Pushes a three-item summary with two done, then a complete one, and reads the rendered
     * widget views back through the shadow widget manager.
     */
    @Test
    public void practiceWidgetShowsPushedSummary() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(PracticeWidget.class, R.layout.widget_practice);
        bridge.pushWidgetData("practice", "{\"total\":3,\"done\":2,\"items\":[{\"name\":\"早课\",\"done\":true},"
                + "{\"name\":\"诵经\",\"done\":true},{\"name\":\"晚课\"}]}");
        View v = widgets.getViewFor(id);
        TextView line1 = v.findViewById(R.id.p_line1);
        assertEquals("今日功课 2/3", line1.getText().toString());
        // Items with done true get ✓ and the one without a done field gets ○, joined with ·.
        assertEquals("✓ 早课 · ✓ 诵经 · ○ 晚课", ((TextView) v.findViewById(R.id.p_line2)).getText().toString());
        assertEquals(0xFFF0A13C, line1.getCurrentTextColor());

        // With done equal to total and no items, the second line becomes the all-done text and the
        // first line's colour changes.
        bridge.pushWidgetData("practice", "{\"total\":3,\"done\":3}");
        v = widgets.getViewFor(id);
        assertEquals("全部完成 🎉", ((TextView) v.findViewById(R.id.p_line2)).getText().toString());
        assertEquals(0xFF8FC7B5, ((TextView) v.findViewById(R.id.p_line1)).getCurrentTextColor());
    }

    /**
     * Walks the sutra audio service through play, pause, seek, resume, the notification's pause
     * action, becoming noisy and stop, plus a stop that lands while still preparing.
     */
    @Test
    public void sutraAudioPlaysPausesSeeksResumesAndStops() throws Exception {
        String url = "https://example.invalid/qingjing.mp3";
        // Registers a 60-second source that takes 200 ms to prepare, so the state reads preparing
        // until the 300 ms idle below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new MediaInfo(60_000, 200));
        bridge.jingPlay(url, "清静经", 5000);
        ServiceController<JingAudioService> svc = TestApp.deliver(JingAudioService.class, null);
        assertEquals(JingAudioService.ST_PREPARING, bridge.jingState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(bridge.jingIsPlaying());
        assertEquals(60_000, bridge.jingDuration());
        // jingPlay was given 5000, so right after preparation the position is expected just past 5
        // seconds.
        assertTrue(bridge.jingPosition() >= 5000 && bridge.jingPosition() < 6000);
        assertEquals("清静经", shadowOf(svc.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        bridge.jingPause();
        TestApp.deliver(JingAudioService.class, svc);
        assertEquals(JingAudioService.ST_PAUSED, bridge.jingState());
        bridge.jingSeekTo(30_000);
        TestApp.deliver(JingAudioService.class, svc);
        // Seeking while paused moves the position exactly, with no playback drift.
        assertEquals(30_000, bridge.jingPosition());
        bridge.jingResume();
        TestApp.deliver(JingAudioService.class, svc);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(JingAudioService.ST_PLAYING, bridge.jingState());
        // One second of playback after resuming from 30000 ms.
        assertTrue(bridge.jingPosition() >= 31_000);

        // 通知上的「暂停」按钮
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001);
        assertEquals("暂停", n.actions[0].title.toString());
        // The action's pending intent is also followed by TestApp.deliver before the state is
        // read.
        n.actions[0].actionIntent.send();
        TestApp.deliver(JingAudioService.class, svc);
        assertEquals(JingAudioService.ST_PAUSED, bridge.jingState());

        // 拔耳机自动暂停
        bridge.jingResume();
        TestApp.deliver(JingAudioService.class, svc);
        // No deliver here: the pause comes from the broadcast alone.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JingAudioService.ST_PAUSED, bridge.jingState());

        bridge.jingStop();
        TestApp.deliver(JingAudioService.class, svc);
        assertEquals(JingAudioService.ST_IDLE, bridge.jingState());
        assertEquals(0, bridge.jingPosition());
        assertTrue(shadowOf(svc.get()).isForegroundStopped());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());

        // 还在准备时停止：准备好后也不开播，准备时贴出的通知撤下
        svc.destroy();
        // Destroyed first so the next play starts a fresh service; idling 300 ms after the stop
        // lets the pending preparation finish and shows it neither starts playback nor leaves the
        // notification up.
        bridge.jingPlay(url, "清静经", 0);
        svc = TestApp.deliver(JingAudioService.class, null);
        bridge.jingStop();
        TestApp.deliver(JingAudioService.class, svc);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(JingAudioService.ST_IDLE, bridge.jingState());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001));
    }

    @Test
    public void downloadWritesFileWithProgressAndRefusesEscapingName() throws Exception {
        // A 20000-byte body of counting bytes lets the comparison catch reordered or missing data.
        byte[] body = new byte[20_000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        // Port 0 lets the system pick a free port; /cut.mp3 announces the full length but writes
        // 5000 bytes and closes, so the client sees a truncated body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/cut.mp3", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body, 0, 5000);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
            bridge.downloadFile(url, "qingjing.mp3");
            List<String> calls = pageCallsUntil("onJingDownloadDone");
            File f = new File(new File(app.getFilesDir(), "jing_audio"), "qingjing.mp3");
            // Progress reaches 100, and the done callback carries the absolute path of the file
            // under jing_audio in the app's files directory.
            assertTrue(calls.contains("onJingDownloadProgress('qingjing.mp3',100)"));
            assertEquals("onJingDownloadDone('qingjing.mp3','" + f.getAbsolutePath() + "')", calls.get(calls.size() - 1));
            assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(f.toPath())));
            assertEquals(f.getAbsolutePath(), bridge.getLocalAudioPath("qingjing.mp3"));

            // A name that climbs out of the folder is refused: progress -1, an empty path in the
            // done callback, and nothing written outside.
            bridge.downloadFile(url, "../x.mp3");
            calls = pageCallsUntil("onJingDownloadDone");
            assertEquals("onJingDownloadDone('../x.mp3','')", calls.get(calls.size() - 1));
            assertTrue(calls.contains("onJingDownloadProgress('../x.mp3',-1)"));
            assertFalse(new File(app.getFilesDir(), "x.mp3").exists());
            assertEquals("", bridge.getLocalAudioPath("../x.mp3"));

            // 下载到一半断线：不留半截文件，不当成本地副本
            bridge.downloadFile(url.replace("a.mp3", "cut.mp3"), "cut.mp3");
            calls = pageCallsUntil("onJingDownloadDone");
            assertEquals("onJingDownloadDone('cut.mp3','')", calls.get(calls.size() - 1));
            assertEquals("", bridge.getLocalAudioPath("cut.mp3"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shareImageWritesPngAndOpensChooserWithProviderUri() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The base64 part of the data URL is expected back byte for byte in cache/share under the
        // given name plus .png.
        bridge.shareImage("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "wuri-2026");
        Intent chooser = nextStartedActivity();
        File out = new File(new File(app.getCacheDir(), "share"), "wuri-2026.png");
        assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(out.toPath())));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream is a content URI from the app's
        // FileProvider authority with read permission granted to the receiver.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.norvabex.wuribushangxiang.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void printHtmlHandsLoadedPageToPrintManager() {
        RecordingPrintManager.lastJobName = null;
        bridge.printHtml("<h1>2026 戊日年览</h1>");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The bridge adds a separate WebView to the activity's content as its last child and loads
        // the HTML into it.
        WebView pw = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("<h1>2026 戊日年览</h1>", shadowOf(pw).getLastLoadDataWithBaseURL().data);
        // Printing waits for that page to finish loading, which the shadow WebView never signals,
        // so the test calls onPageFinished itself; the job name is expected to be 戊日年览.
        shadowOf(pw).getWebViewClient().onPageFinished(pw, null);
        assertEquals("戊日年览", RecordingPrintManager.lastJobName);
    }

    @Test
    public void speechSpeaksChunksAtSentenceEndsWithChineseVoiceAndStops() {
        // The traditional-Chinese voice needs the network and the English one has the highest
        // quality, yet the simplified-Chinese voice is the one expected to be chosen.
        Voice tw = new Voice("zh-tw-x-normal", Locale.TRADITIONAL_CHINESE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, true, Collections.emptySet());
        Voice cn = new Voice("zh-cn-x-high", Locale.SIMPLIFIED_CHINESE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        Voice en = new Voice("en-us-x-high", Locale.US, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        for (Voice v : new Voice[]{tw, en, cn}) ShadowTextToSpeech.addVoice(v);

        // 300 characters ending in 。, then a 400-character run without punctuation, then 50 more:
        // each is expected as its own chunk, queued in order with QUEUE_ADD.
        String first = "道".repeat(299) + "。";
        String second = "经".repeat(400);
        String third = "文".repeat(50);
        bridge.ttsSpeak(first + second + third);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not report initialization by itself, so the test calls onInit, and
        // speaking is expected to start from there.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of(first, second, third), shadowOf(tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
        assertEquals(cn, shadowOf(tts).getCurrentVoice());

        bridge.ttsStop();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void backupSavesToDownloadsAndRefusesEscapingName() throws Exception {
        // The file lands in the public Downloads directory and its absolute path comes back; a
        // name with ../ returns an empty string and writes nothing in the parent.
        String path = bridge.saveBackupFile("wuri-backup.json", "{\"v\":1}");
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(new File(dl, "wuri-backup.json").getAbsolutePath(), path);
        assertEquals("{\"v\":1}", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals("", bridge.saveBackupFile("../x", "bad"));
        assertFalse(new File(dl.getParentFile(), "x").exists());
    }

    @Test
    public void copyAndOpenAppSetsClipboardAndLaunchesInstalledApp() {
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.Main");
        // Registers a launcher activity for the package so a launch intent for it resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, launcher);

        assertTrue(bridge.copyAndOpenApp("太上老君说常清静经", "com.example.reader"));
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals("太上老君说常清静经", cm.getPrimaryClip().getItemAt(0).getText().toString());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(reader, started.getComponent());

        // For a package that is not installed the result is false, but the text is still copied.
        assertFalse(bridge.copyAndOpenApp("道德经", "com.example.none"));
        assertEquals("道德经", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
