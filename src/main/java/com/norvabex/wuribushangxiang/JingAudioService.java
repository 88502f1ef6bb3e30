/*
 * Plays one audio track in a media foreground service that other components drive through intent
 * actions. onStartCommand sends each action to play, pause, resume, seek or stop helpers. These
 * helpers change the static volatile mirror fields that the public getters read from elsewhere. A
 * new MediaPlayer is prepared asynchronously and held in preparingPlayer until onPrepared promotes
 * it to sPlayer and starts foreground playback. After every state change, updateSession pushes
 * metadata and playback state to the MediaSession and posts or removes the notification.
 * Audio-focus changes, unplugging headphones and session transport controls feed the same helpers.
 * Both completion and stop drop foreground and call stopSelf.
 */
package com.norvabex.wuribushangxiang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** 全局经文音频服务：音频由原生层控制。

    可靠性措施：
    - 持有 WAKE_LOCK (MediaPlayer.setWakeMode PARTIAL) 让 CPU 不休眠
    - AUDIO_BECOMING_NOISY (拔耳机) 广播接收，自动暂停
    - 音频焦点被夺后自动恢复（部分场景）
    - seek 越界/负值保护
    - 全部异常 try/catch，绝不让服务闪退

    对外接口：
      JingAudioService.ACTION_PLAY / ACTION_PAUSE / ACTION_RESUME / ACTION_TOGGLE / ACTION_STOP / ACTION_SEEK
      Intent extras: EXTRA_URL / EXTRA_TITLE / EXTRA_POS
    状态查询（静态镜像）: getState() / getTitle() / getDuration() / getPosition()
    播放结束 → 镜像字段 state=ST_COMPLETED，服务自行停止
*/
public class JingAudioService extends Service {
    /**
     * ACTION_PLAY needs EXTRA_URL and can take EXTRA_TITLE and EXTRA_POS, a start offset in
     * milliseconds. ACTION_SEEK reads only EXTRA_POS.
     */
    public static final String ACTION_PLAY   = "com.norvabex.wuribushangxiang.JING_PLAY";
    public static final String ACTION_PAUSE  = "com.norvabex.wuribushangxiang.JING_PAUSE";
    public static final String ACTION_RESUME = "com.norvabex.wuribushangxiang.JING_RESUME";
    public static final String ACTION_TOGGLE = "com.norvabex.wuribushangxiang.JING_TOGGLE";
    public static final String ACTION_STOP   = "com.norvabex.wuribushangxiang.JING_STOP";
    public static final String ACTION_SEEK   = "com.norvabex.wuribushangxiang.JING_SEEK";
    public static final String EXTRA_URL   = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_POS   = "pos";

    // 状态常量
    public static final int ST_IDLE = 0, ST_PLAYING = 1, ST_PAUSED = 2, ST_COMPLETED = 3, ST_PREPARING = 4;

    private static final String CHANNEL_ID = "jing_playback_v2";
    private static final int NOTIF_ID = 2001;
    private static final String CHANNEL_LIVE = "jing_live";
    private static final int NOTIF_ID_LIVE = 2002;
    private static final boolean LIVE_UPDATE_EXPERIMENT = false;

    // 静态镜像
    private static volatile MediaPlayer sPlayer = null;
    /**
     * Other components read these fields without touching the service instance. volatile makes
     * main-thread writes visible to them. sPosition is the last known position in ms and is used
     * whenever no live player answers.
     */
    private static volatile int sState = ST_IDLE;
    private static volatile int sPosition = 0;
    private static volatile int sDuration = 0;
    private static volatile String sTitle = "";
    private static volatile String sUrl = "";

    public static int getState()    { return sState; }
    public static String getTitle() { return sTitle; }
    /**
     * Prefers the live player's duration. Without a player, or if the call throws, it falls back
     * to the duration cached in onPrepared.
     */
    public static int getDuration(){ try { MediaPlayer p=sPlayer; return p!=null?p.getDuration():sDuration; } catch(Exception e){ return sDuration; } }
    /**
     * Asks the player only while PLAYING or PAUSED. In other states, or on an exception, it
     * returns the cached sPosition.
     */
    public static int getPosition() {
        try {
            MediaPlayer p = sPlayer;
            if (p != null) {
                int s = sState;
                if (s == ST_PLAYING || s == ST_PAUSED) return p.getCurrentPosition();
            }
        } catch (Exception e) {}
        return sPosition;
    }

    private MediaSession mediaSession;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private boolean ducking = false;   // 当前是否降音
    private boolean pausedByFocusLoss = false; // 是否因焦点丢失被暂停，焦点回来时恢复
    private MediaPlayer preparingPlayer; // 还在准备、尚未交给 sPlayer 的播放器，停止或换曲时一并释放

    private Handler posHandler;
    /**
     * Re-posts itself every 1000 ms while PLAYING so the session position stays current. Once the
     * state leaves PLAYING it stops rescheduling.
     */
    private final Runnable posUpdater = new Runnable() {
        @Override public void run() {
            try {
                if (sState == ST_PLAYING && mediaSession != null) {
                    updateSession();
                    if (posHandler != null) posHandler.postDelayed(this, 1000);
                }
            } catch (Exception e) {}
        }
    };

    // 拔耳机自动暂停接收器
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) {
                pauseInternal();
            }
        }
    };

    /**
     * The handler and notification channel are set up before anything can call startForeground.
     * The session callbacks map lock-screen and headset controls onto the same helpers that
     * intents use.
     */
    @Override public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        posHandler = new Handler(Looper.getMainLooper());
        createChannel();

        // 清理可能残留的 Live Update 通知
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID_LIVE);
        } catch (Exception e) {}

        mediaSession = new MediaSession(this, "JingAudioSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resumeInternal(); }
            @Override public void onPause() { pauseInternal(); }
            @Override public void onStop() { stopInternal(); }
            @Override public void onSeekTo(long pos) { seekInternal((int) pos); }
        });
        mediaSession.setActive(true);

        // 注册拔耳机接收器
        try { registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); } catch (Exception e) {}
    }

    @androidx.annotation.Nullable @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * TOGGLE acts only from PLAYING or PAUSED, so it does nothing while preparing or idle.
     * START_NOT_STICKY means the system does not restart the service after a kill.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String a = intent.getAction();
        if (ACTION_PLAY.equals(a)) {
            playInternal(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE), intent.getIntExtra(EXTRA_POS, 0));
        } else if (ACTION_PAUSE.equals(a)) {
            pauseInternal();
        } else if (ACTION_RESUME.equals(a)) {
            resumeInternal();
        } else if (ACTION_TOGGLE.equals(a)) {
            if (sState == ST_PLAYING) pauseInternal();
            else if (sState == ST_PAUSED) resumeInternal();
        } else if (ACTION_STOP.equals(a)) {
            stopInternal();
        } else if (ACTION_SEEK.equals(a)) {
            seekInternal(intent.getIntExtra(EXTRA_POS, 0));
        }
        return START_NOT_STICKY;
    }

    private void playInternal(String url, String title, int pos) {
        // An empty or null URL is ignored, and the current playback is left untouched.
        if (url == null || url.isEmpty()) return;
        sTitle = title == null ? "" : title;
        try {
            // 同 URL 且已有播放/暂停/结束态 → seek 续播
            if (sPlayer != null && url.equals(sUrl) && (sState == ST_PLAYING || sState == ST_PAUSED || sState == ST_COMPLETED)) {
                try { seekInternal(pos); resumeInternal(); return; } catch (Exception e) {}
            }
        } catch (Exception e) {}

        // The old player is released before the new one is created, and pos is stored so
        // onPrepared can seek there. updateSession then shows the buffering state.
        releasePlayer();
        sUrl = url;
        sPosition = Math.max(0, pos);
        sState = ST_PREPARING;
        updateSession();

        try {
            MediaPlayer p = new MediaPlayer();
            // The player is kept here so a stop or a new play during preparation can release it.
            preparingPlayer = p;
            // 音频属性：媒体用途 + 语音内容类型
            p.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            // PARTIAL_WAKE_LOCK：保持 CPU 运行
            p.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            p.setDataSource(this, Uri.parse(url));
            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    preparingPlayer = null;
                    sPlayer = mp;
                    try { sDuration = mp.getDuration(); } catch (Exception e) {}
                    try {
                        // The seek applies only for 0 < pos < duration. For example, pos 90000 on
                        // a 60000 ms track starts from 0.
                        if (sPosition > 0 && sPosition < sDuration) mp.seekTo(sPosition);
                    } catch (Exception e) {}
                    requestFocus();
                    mp.start();
                    sState = ST_PLAYING;
                    pausedByFocusLoss = false;
                    // Foreground starts only once audio actually begins.
                    startForegroundSafe();
                    updateNotification();
                    updateSession();
                    startPosUpdater();
                }
            });
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // Setting the position to the full duration makes getPosition report the end
                    // after completion.
                    try { sPosition = mp.getDuration(); } catch (Exception e) {}
                    sState = ST_COMPLETED;
                    stopPosUpdater();
                    updateSession();
                    // 顺序停止：先 stopForeground 再 stopSelf
                    try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception e) {}
                    abandonFocus();
                    stopSelf();
                }
            });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // 吞掉所有错误，不闪退
                    stopInternal();
                    return true;
                }
            });
            // The prepared, completion and error callbacks arrive on the creating thread's looper,
            // here the main thread.
            p.prepareAsync();
        } catch (Exception e) {
            // If setup throws, the player built before the throw is released and state goes back
            // to idle.
            releasePlayer();
            sState = ST_IDLE;
            updateSession();
        }
    }

    private void pauseInternal() {
        MediaPlayer p = sPlayer;
        // Only PLAYING can pause. Focus loss, unplugging headphones, the session and intents all
        // come through here.
        if (p == null || sState != ST_PLAYING) return;
        try { p.pause(); } catch (Exception e) {}
        // Saves the position so it is known once the player is gone.
        try { sPosition = p.getCurrentPosition(); } catch (Exception e) {}
        sState = ST_PAUSED;
        stopPosUpdater();
        updateNotification();
        updateSession();
    }

    private void resumeInternal() {
        MediaPlayer p = sPlayer;
        // Needs a live player. During preparation sPlayer is still null, so a resume then returns
        // early.
        if (p == null || (sState != ST_PAUSED && sState != ST_PREPARING)) return;
        requestFocus();
        try { p.start(); } catch (Exception e) {}
        sState = ST_PLAYING;
        pausedByFocusLoss = false;
        startForegroundSafe();
        updateNotification();
        updateSession();
        startPosUpdater();
    }

    private void seekInternal(int pos) {
        MediaPlayer p = sPlayer;
        // Without a prepared player or a known duration, only the target is stored, and onPrepared
        // applies it later.
        if (p == null || sDuration <= 0) { sPosition = Math.max(0, pos); return; }
        // 越界保护
        int clamped = Math.max(0, Math.min(pos, sDuration - 500));
        try { p.seekTo(clamped); sPosition = clamped; } catch (Exception e) {}
        updateSession();
    }

    private void stopInternal() {
        // The state is reset before updateSession runs. updateSession then sees IDLE, reports
        // STOPPED and removes NOTIF_ID. stopSelf at the end leads to onDestroy.
        releasePlayer();
        sState = ST_IDLE;
        sPosition = 0;
        stopPosUpdater();
        cancelLiveUpdate();
        // 顺序停止：先 stopForeground 再 stopSelf
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception e) {}
        updateSession();
        try { if (mediaSession != null) mediaSession.setActive(false); } catch (Exception e) {}
        abandonFocus();
        stopSelf();
    }

    private void releasePlayer() {
        // Releases whichever player exists. Both fields are cleared before release, so the getters
        // never reach a released player.
        MediaPlayer p = sPlayer;
        if (p == null) p = preparingPlayer;
        sPlayer = null;
        preparingPlayer = null;
        if (p != null) {
            try { p.reset(); } catch (Exception e) {}
            try { p.release(); } catch (Exception e) {}
        }
    }

    // ───── 音频焦点 ─────
    private void requestFocus() {
        try {
            // The request is built once and reused, so abandonFocus gives up the same request.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        @Override public void onAudioFocusChange(int focusChange) { handleFocusChange(focusChange); }
                    })
                    .build();
            }
            audioManager.requestAudioFocus(focusRequest);
        } catch (Exception e) {}
    }

    private void handleFocusChange(int focusChange) {
        MediaPlayer p = sPlayer;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // 永久失去：暂停
                pausedByFocusLoss = (sState == ST_PLAYING);
                pauseInternal();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // 短暂失去（来电）：暂停
                pausedByFocusLoss = (sState == ST_PLAYING);
                pauseInternal();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // 可降音（导航等）：降到 25%
                if (p != null && sState == ST_PLAYING) {
                    // Ducking lowers the volume to 25% without pausing. GAIN restores full volume.
                    try { p.setVolume(0.25f, 0.25f); ducking = true; } catch (Exception e) {}
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // 恢复
                if (p != null) {
                    try { p.setVolume(1.0f, 1.0f); ducking = false; } catch (Exception e) {}
                    if (pausedByFocusLoss) {
                        pausedByFocusLoss = false;
                        resumeInternal();
                    }
                }
                break;
        }
    }

    /**
     * Does nothing if focus was never requested.
     */
    private void abandonFocus() {
        try {
            if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
        } catch (Exception e) {}
    }

    // ───── 通知 ─────
    private void createChannel() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "诵经播放", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("经文诵读音频后台播放控制");
            nm.createNotificationChannel(ch);
        } catch (Exception e) {}
    }

    private PendingIntent svcPending(String action) {
        Intent it = new Intent(this, JingAudioService.class);
        it.setAction(action);
        // The request code comes from the action string. FLAG_IMMUTABLE is used because the intent
        // needs no fill-in extras.
        return PendingIntent.getService(this, action.hashCode(), it, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification() {
        // PREPARING counts as playing, so the button shows pause while buffering.
        boolean playing = (sState == ST_PLAYING || sState == ST_PREPARING);
        Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID);
        // 点击通知回主界面
        Intent openMain = new Intent(this, MainActivity.class);
        openMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, openMain, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        nb.setSmallIcon(R.drawable.ic_stat_notify)
          .setContentTitle(sTitle.isEmpty() ? "诵经" : sTitle)
          .setContentText(playing ? "正在诵读" : "已暂停")
          .setContentIntent(openPi)
          .setOngoing(true)
          .setOnlyAlertOnce(true)
          .setShowWhen(false)
          .setCategory(Notification.CATEGORY_TRANSPORT)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .addAction(new Notification.Action.Builder(
                playing ? R.drawable.ic_pause : R.drawable.ic_play,
                playing ? "暂停" : "播放",
                svcPending(ACTION_TOGGLE)).build())
          .addAction(new Notification.Action.Builder(
                R.drawable.ic_stop,
                "停止",
                svcPending(ACTION_STOP)).build())
          .setStyle(new Notification.MediaStyle()
                .setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null)
                .setShowActionsInCompactView(0, 1));
        return nb.build();
    }

    private void startForegroundSafe() {
        try {
            Notification n = buildNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the media-playback type is passed. A refusal is swallowed, and audio
                // keeps playing without foreground status.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (SecurityException e) {
            // 被系统拒绝 startForeground — 不 stopSelf()，让音频继续播放
        } catch (Exception e) {
            // 其他异常也不 stopSelf
        }
    }

    private void startPosUpdater() {
        try {
            if (posHandler != null) {
                // Removing before posting means repeated starts never run two update loops at
                // once.
                posHandler.removeCallbacks(posUpdater);
                posHandler.postDelayed(posUpdater, 1000);
            }
        } catch (Exception e) {}
    }
    private void stopPosUpdater() {
        try { if (posHandler != null) posHandler.removeCallbacks(posUpdater); } catch (Exception e) {}
    }

    private void updateNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The same id replaces the existing notification. Because updateSession runs every
            // second while playing, setOnlyAlertOnce keeps those updates silent.
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception e) {}
    }

    private void postLiveUpdate() {
    }

    private void cancelLiveUpdate() {
        // 主通知 NOTIF_ID 是唯一来源，不需要单独 cancel Live Update
    }

    private void updateSession() {
        try {
            MediaSession ms = mediaSession;
            if (ms == null) return;
            // Metadata → Lock Screen 标题
            MediaMetadata meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, sTitle.isEmpty() ? "诵经" : sTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "戊日不上香")
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, sTitle.isEmpty() ? "诵经" : sTitle)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, "戊日不上香")
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, sTitle.isEmpty() ? "经文诵读" : sTitle)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, Math.max(0, sDuration))
                .build();
            ms.setMetadata(meta);

            // PlaybackState 同步（Lock Screen + 外部控件）
            int s = (sState == ST_PLAYING) ? PlaybackState.STATE_PLAYING
                  : (sState == ST_PAUSED) ? PlaybackState.STATE_PAUSED
                  : (sState == ST_PREPARING) ? PlaybackState.STATE_BUFFERING
                  : PlaybackState.STATE_STOPPED;
            PlaybackState ps = new PlaybackState.Builder()
                .setState(s, Math.max(0, getPosition()), 1.0f)
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO)
                .build();
            ms.setPlaybackState(ps);
            // Live Update 状态跟随播放态
            // 主通知同样跟随：空闲/结束时撤下（转前台之前贴出的通知，stopForeground 撤不掉）
            if (sState == ST_PLAYING || sState == ST_PAUSED || sState == ST_PREPARING) {
                postLiveUpdate();
                updateNotification();
            } else {
                cancelLiveUpdate();
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(NOTIF_ID);
            }
        } catch (Exception e) {}
    }

    @Override public void onDestroy() {
        // Unregistering is wrapped because registration in onCreate may have failed.
        try { unregisterReceiver(noisyReceiver); } catch (Exception e) {}
        cancelLiveUpdate();
        releasePlayer();
        // Releases the session so no stale controls remain after the service ends.
        try { if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); mediaSession = null; } } catch (Exception e) {}
        abandonFocus();
        super.onDestroy();
    }
}
