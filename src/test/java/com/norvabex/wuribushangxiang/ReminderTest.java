/*
 * Robolectric tests of the reminder path. JSON schedules go into the JsBridge of a started
 * MainActivity, which arms AlarmManager alarms and stores the list; fired alarms post
 * notifications, and boot broadcasts re-arm stored entries. Every test starts from setUp, which
 * allows exact alarms, launches the activity and clears whatever alarms the launch armed. Alarms
 * are found by the "nid" int extra of the intent saved in their PendingIntent. Each broadcast or
 * fired alarm is followed by idling the main looper so receivers finish before the assertions run.
 */
package com.norvabex.wuribushangxiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One hour in milliseconds (3,600,000), used to place entries relative to now; for example now
     * + 2 * H is two hours ahead.
     */
    private static final long H = 3600_000L;

    private Application app;
    private ShadowAlarmManager alarms;
    private Activity activity;
    private JsBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Every test starts with exact alarms allowed, and tests of the inexact path turn this off
        // themselves.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity = Robolectric.setupActivity(MainActivity.class);
        // The helper marks the page as loaded before reading the bridge from the WebView.
        bridge = TestApp.bridge(activity);
        cancelAllAlarms(); // 只看提醒：去掉启动时排的小组件刷新
    }

    /**
     * Gives the ISO-8601 UTC form that the bridge parses as a one-shot time; for example 0 gives
     * "1970-01-01T00:00:00Z".
     */
    private static String at(long ms) { return Instant.ofEpochMilli(ms).toString(); }

    private static String entry(int id, String at) {
        // The at value is pasted in unescaped, so callers can pass an instant or a form such as
        // "daily@07:30"; entry(2, "daily@07:30") gives
        // {"id":2,"title":"t2","body":"b2","at":"daily@07:30"}.
        return "{\"id\":" + id + ",\"title\":\"t" + id + "\",\"body\":\"b" + id + "\",\"at\":\"" + at + "\"}";
    }

    /** 重启后设备上没有闹钟。 */
    private void cancelAllAlarms() {
        // Cancelling through the real AlarmManager with each alarm's PendingIntent drops it from
        // the shadow's list.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) app.getSystemService(AlarmManager.class).cancel(a.operation);
    }

    private ScheduledAlarm alarmFor(int nid) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // The default -1 means an intent without a "nid" extra never matches a reminder id;
            // the method returns null when nothing matches.
            if (i.getIntExtra("nid", -1) == nid) return a;
        }
        return null;
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleArmsOneShotAndDailySkipsPastAndMalformed() throws Exception {
        // The five entries are a future one-shot, a valid daily time, a past one-shot, a daily
        // time without minutes and an unparseable value, so only ids 1 and 2 may be accepted.
        long now = System.currentTimeMillis();
        String json = "[" + entry(1, at(now + 2 * H)) + "," + entry(2, "daily@07:30") + ","
                + entry(3, at(now - H)) + "," + entry(4, "daily@7") + "," + entry(5, "soon") + "]";
        assertEquals(2, bridge.schedule(json));
        // The dump holds only the accepted entries, in input order.
        JSONArray dump = new JSONArray(bridge.getScheduleDump());
        assertEquals(2, dump.length());
        assertEquals(1, dump.getJSONObject(0).getInt("id"));
        assertEquals(2, dump.getJSONObject(1).getInt("id"));
        assertEquals(2, alarms.getScheduledAlarms().size());

        ScheduledAlarm once = alarmFor(1);
        assertEquals(now + 2 * H, once.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, once.getWindowLengthMs());
        ScheduledAlarm daily = alarmFor(2);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // The daily alarm fires at the next 07:30, no later than 24 hours away (plus one second of
        // slack), and repeats every INTERVAL_DAY.
        assertTrue(daily.triggerAtTime > now && daily.triggerAtTime <= now + 24 * H + 1000);

        // 没有精确闹钟权限时改用非精确
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        bridge.schedule("[" + entry(1, at(now + 2 * H)) + "]");
        // Scheduling id 1 again without exact permission must give a windowed alarm instead of an
        // exact one.
        assertFalse(alarmFor(1).getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT);
    }

    @Test
    public void cancelOneThenAllAndRebootArmsNothing() {
        long now = System.currentTimeMillis();
        bridge.schedule("[" + entry(1, at(now + H)) + "," + entry(2, at(now + 2 * H)) + "]");
        bridge.cancelSchedule(1);
        assertNull(alarmFor(1));
        assertNotNull(alarmFor(2));

        bridge.cancelAll();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Cancelling everything also empties the stored list, so the boot receivers below have
        // nothing to re-arm.
        assertEquals("[]", bridge.getScheduleDump());
        broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Only reminder ids are checked, because booting also arms the widget refresh (see the
        // three-alarm count in the reboot test).
        assertNull(alarmFor(1));
        assertNull(alarmFor(2));
    }

    @Test
    public void firedReminderPostsNotificationWhoseTapOpensAppWithJing() {
        long now = System.currentTimeMillis();
        bridge.schedule("[{\"id\":7,\"title\":\"戊日\",\"body\":\"明日戊日\",\"jingSid\":\"qingjing\",\"jingSec\":4,"
                + "\"at\":\"" + at(now + H) + "\"}]");
        // Firing delivers the reminder's PendingIntent, and idling lets the receiver post its
        // notification.
        alarms.fireAlarm(alarmFor(7));
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("戊日", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("明日戊日", n.extras.getString(Notification.EXTRA_TEXT));

        // Clears the MainActivity start from setUp, so the next started activity is the one opened
        // by the tap.
        shadowOf(app).clearNextStartedActivities();
        try { n.contentIntent.send(); } catch (Exception e) { throw new AssertionError(e); }
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("qingjing", open.getStringExtra("jingSid"));
        assertEquals(4, open.getIntExtra("jingSec", -1));
    }

    @Test
    public void rebootRearmsMissedAndFutureDropsOldAndStampsBoot() throws Exception {
        long now = System.currentTimeMillis();
        bridge.schedule("[" + entry(3, at(now + 20 * H)) + "]");
        // 关机期间错过的两条：写进两处保存的列表，与 schedule 当时存下的一样
        JSONArray list = new JSONArray(bridge.getScheduleDump());
        // Entry 1 was missed by 13 hours and entry 2 by one hour, while entry 3 is still 20 hours
        // ahead.
        list.put(new JSONObject(entry(1, at(now - 13 * H)))).put(new JSONObject(entry(2, at(now - H))));
        for (android.content.Context c : new android.content.Context[]{app, app.createDeviceProtectedStorageContext()}) {
            // The same list goes into both the normal and the device-protected preferences, so the
            // locked and the unlocked boot phases read identical data; commit writes it before the
            // broadcasts run.
            c.getSharedPreferences(JsBridge.PREFS, 0).edit().putString(JsBridge.KEY_LIST, list.toString()).commit();
        }

        // 开机：先锁屏阶段，再解锁
        cancelAllAlarms();
        broadcast(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        // The locked-boot receiver writes boot_time into device-protected storage, and it must be
        // no earlier than the test's start.
        long stamp = app.createDeviceProtectedStorageContext().getSharedPreferences(JsBridge.PREFS, 0).getLong("boot_time", 0);
        assertTrue(stamp >= now);
        // The alarms from the locked phase are cleared, so the counts below show only what the
        // unlocked boot armed.
        cancelAllAlarms();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        long after = System.currentTimeMillis();
        assertNull(alarmFor(1));                                    // 错过 13 小时：丢弃
        long missed = alarmFor(2).triggerAtTime;                    // 错过 1 小时：5 秒后补发
        // The bounds allow for however long the broadcast took: the missed entry fires five
        // seconds after boot handling, between now + 5000 and after + 5000.
        assertTrue(missed >= now + 5000 && missed <= after + 5000);
        assertEquals(now + 20 * H, alarmFor(3).triggerAtTime);
        assertEquals(3, alarms.getScheduledAlarms().size());        // 两条提醒 + 小组件刷新

        // 解锁后主 prefs 带着锁屏阶段的烙印
        assertEquals("locked", bridge.getBootKind());
        assertEquals(stamp, bridge.getBootReceiverTime());
    }

    @Test
    public void permissionsExactAlarmStateNotificationAskAndSettings() throws Exception {
        // The exactAlarm flag follows the shadow's exact-alarm setting on each call.
        assertTrue(new JSONObject(bridge.getPermissions()).getBoolean("exactAlarm"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(new JSONObject(bridge.getPermissions()).getBoolean("exactAlarm"));

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With POST_NOTIFICATIONS denied, the notif state reads "prompt".
        assertEquals("prompt", new JSONObject(bridge.getPermissions()).getString("notif"));
        bridge.requestNotifPermission();
        // The request goes through the activity with request code 1001.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);

        bridge.openExactAlarmSettings();
        Intent s = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, s.getAction());
        // The settings screen is opened for this package through a "package:" data URI.
        assertEquals("package:" + app.getPackageName(), s.getDataString());
    }
}
