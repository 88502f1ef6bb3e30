/*
 * Runs a foreground countdown for a timed sitting session with looping ambient audio and bells,
 * driven only by the intents handled in onStartCommand. A Runnable on the main-thread Handler
 * takes one second off the static remaining-seconds mirror per run, rings the interval bell every
 * intervalSec elapsed seconds, and at zero releases the ambient player and plays the end bell,
 * whose completion stops the service. Pause removes the queued tick and pauses the ambient player;
 * resume reposts it. Players prepare asynchronously, so ambientReady gates pausing and starting,
 * and onPrepared checks paused before it starts playback.
 */
package com.norvabex.wuribushangxiang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** 静坐计时服务：JingAudioService 的兄弟，音频由原生层控制。

    - 背景音循环播放，音量可随时调
    - 每 intervalSec 秒敲一次间隔钟（intervalSec > 0 时）
    - 倒数到 0：停背景音，敲结束钟，钟声结束后服务自行停止（没有结束钟则立即停止）
    - 暂停冻结倒数与背景音，继续从原处接着走
    - 全部异常 try/catch，绝不让服务闪退

    对外接口：
      ACTION_START / ACTION_PAUSE / ACTION_RESUME / ACTION_STOP / ACTION_VOLUME
      Intent extras: ambient / intervalBell / endBell（音频地址，空则不播）、totalSec、intervalSec、volume（0~1）、title
    状态查询（静态镜像）: getRemainingSec()
*/
public class MeditationAudioService extends Service {
    public static final String ACTION_START  = "com.norvabex.wuribushangxiang.MED_START";
    public static final String ACTION_PAUSE  = "com.norvabex.wuribushangxiang.MED_PAUSE";
    public static final String ACTION_RESUME = "com.norvabex.wuribushangxiang.MED_RESUME";
    public static final String ACTION_STOP   = "com.norvabex.wuribushangxiang.MED_STOP";
    public static final String ACTION_VOLUME = "com.norvabex.wuribushangxiang.MED_VOLUME";

    private static final String CHANNEL_ID = "meditation_timer";
    private static final int NOTIF_ID = 3001;

    // 静态镜像：剩余秒数，无计时时为 0
    private static volatile int sRemainingSec = 0;

    /**
     * sRemainingSec is volatile, so this read sees the latest value written on the main thread
     * from whatever thread calls it.
     */
    public static int getRemainingSec() { return sRemainingSec; }

    private Handler handler;
    private MediaPlayer ambientPlayer;
    private MediaPlayer bellPlayer;
    /**
     * Set only in onPrepared; pause and resume skip the player before then, since a MediaPlayer
     * still preparing cannot be paused or started.
     */
    private boolean ambientReady = false;
    private boolean paused = false;
    private float volume = 1f;
    private int intervalSec = 0;
    /**
     * Ticks counted since the session began, not counting paused time; interval bells fire
     * whenever it is a multiple of intervalSec.
     */
    private int elapsedSec = 0;
    private String intervalBell;
    private String endBell;

    // 每秒走一格
    private final Runnable ticker = new Runnable() {
        @Override public void run() { tick(); }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Ticks post to the main looper, the same thread onStartCommand runs on, so the session
        // fields change on one thread.
        handler = new Handler(Looper.getMainLooper());
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "静坐计时", NotificationManager.IMPORTANCE_LOW));
        } catch (Exception e) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored, and START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String a = intent.getAction();
        if (ACTION_START.equals(a)) {
            startSession(intent);
        } else if (ACTION_PAUSE.equals(a)) {
            pauseSession();
        } else if (ACTION_RESUME.equals(a)) {
            resumeSession();
        } else if (ACTION_STOP.equals(a)) {
            stopSession();
        } else if (ACTION_VOLUME.equals(a)) {
            // A missing extra keeps the current volume; the stored value is also what onPrepared
            // applies to an ambient player still preparing.
            volume = intent.getFloatExtra("volume", volume);
            try { if (ambientPlayer != null) ambientPlayer.setVolume(volume, volume); } catch (Exception e) {}
        }
        return START_NOT_STICKY;
    }

    private void startSession(Intent intent) {
        // 由 startForegroundService 启动，须立即转前台
        String title = intent.getStringExtra("title");
        try {
            Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title == null || title.isEmpty() ? "静坐" : title)
                .setContentText("静坐计时中")
                .setOngoing(true)
                .build();
            // Done before any audio work because a service started with startForegroundService
            // must enter the foreground promptly; a failure here is swallowed and the session
            // still runs.
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (Exception e) {}

        // A START during a running session replaces it: old players are released and the queued
        // tick removed, so two tick chains never run at once.
        releasePlayers();
        handler.removeCallbacks(ticker);
        intervalBell = intent.getStringExtra("intervalBell");
        endBell = intent.getStringExtra("endBell");
        intervalSec = intent.getIntExtra("intervalSec", 0);
        volume = intent.getFloatExtra("volume", 1f);
        elapsedSec = 0;
        paused = false;
        // Negative totals clamp to 0, in which case the first tick returns without reposting.
        sRemainingSec = Math.max(0, intent.getIntExtra("totalSec", 0));

        ambientPlayer = newPlayer(intent.getStringExtra("ambient"), new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                ambientReady = true;
                try {
                    mp.setVolume(volume, volume);
                    // If a pause arrived while preparing, the player stays stopped; resumeSession
                    // starts it later because ambientReady is now true.
                    if (!paused) mp.start();
                } catch (Exception e) {}
            }
        });
        try { if (ambientPlayer != null) ambientPlayer.setLooping(true); } catch (Exception e) {}
        handler.postDelayed(ticker, 1000);
    }

    private void tick() {
        // Also makes a tick that was already queued when the session paused or ended do nothing.
        if (paused || sRemainingSec <= 0) return;
        sRemainingSec--;
        elapsedSec++;
        // Checked before the interval bell, so the last second rings only the end bell: with
        // totalSec 40 and intervalSec 20, elapsed 20 rings the interval bell and elapsed 40
        // finishes instead.
        if (sRemainingSec <= 0) {
            finishSession();
            return;
        }
        if (intervalSec > 0 && elapsedSec % intervalSec == 0) playBell(intervalBell, false);
        handler.postDelayed(ticker, 1000);
    }

    private void pauseSession() {
        if (paused || sRemainingSec <= 0) return;
        paused = true;
        handler.removeCallbacks(ticker);
        try { if (ambientPlayer != null && ambientReady) ambientPlayer.pause(); } catch (Exception e) {}
    }

    private void resumeSession() {
        if (!paused) return;
        paused = false;
        try { if (ambientPlayer != null && ambientReady) ambientPlayer.start(); } catch (Exception e) {}
        // The wait restarts at a full second, so any part of a second that ran before the pause is
        // dropped.
        handler.postDelayed(ticker, 1000);
    }

    /** 时间到：停背景音，敲结束钟，钟声结束再停服务。 */
    private void finishSession() {
        sRemainingSec = 0;
        releaseAmbient();
        // playBell returns false for an empty address or a player that fails to set up, so the
        // service stops at once instead of waiting for a completion that never comes.
        if (!playBell(endBell, true)) stopSession();
    }

    private void stopSession() {
        handler.removeCallbacks(ticker);
        sRemainingSec = 0;
        paused = false;
        releasePlayers();
        // 顺序停止：先 stopForeground 再 stopSelf
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception e) {}
        stopSelf();
    }

    /** 敲一次钟；没有可播的地址时返回 false。 */
    private boolean playBell(String url, final boolean stopWhenDone) {
        // A new bell cuts off one still ringing, so at most one bell player exists.
        releaseBell();
        bellPlayer = newPlayer(url, new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                try { mp.start(); } catch (Exception e) {}
            }
        });
        if (bellPlayer == null) return false;
        bellPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                releaseBell();
                if (stopWhenDone) stopSession();
            }
        });
        return true;
    }

    /** 建一个异步准备的播放器；地址为空或出错时返回 null。 */
    private MediaPlayer newPlayer(String url, MediaPlayer.OnPreparedListener onPrepared) {
        if (url == null || url.isEmpty()) return null;
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            // Keeps the CPU awake during playback while the screen is off.
            p.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            p.setDataSource(this, Uri.parse(url));
            // 不设 OnErrorListener：出错时系统转调 OnCompletionListener，结束钟出错也会停服务
            p.setOnPreparedListener(onPrepared);
            // Returns before preparation finishes; the listener does the starting.
            p.prepareAsync();
            return p;
        } catch (Exception e) {
            try { p.release(); } catch (Exception e2) {}
            return null;
        }
    }

    private void releaseAmbient() {
        // The field is cleared before release so later calls see null instead of a released
        // player.
        MediaPlayer p = ambientPlayer;
        ambientPlayer = null;
        ambientReady = false;
        if (p != null) try { p.release(); } catch (Exception e) {}
    }

    private void releaseBell() {
        MediaPlayer p = bellPlayer;
        bellPlayer = null;
        if (p != null) try { p.release(); } catch (Exception e) {}
    }

    private void releasePlayers() {
        releaseAmbient();
        releaseBell();
    }

    @Override public void onDestroy() {
        // When the system destroys the service directly, this still cancels ticks and makes
        // getRemainingSec report 0.
        handler.removeCallbacks(ticker);
        sRemainingSec = 0;
        releasePlayers();
        super.onDestroy();
    }
}
