/*
 * Records each boot and re-arms the saved reminder alarms when the device starts. It handles the
 * locked-boot broadcast and the regular boot-completed broadcast and ignores every other action.
 * It stamps the boot time and kind into the "wuri_sched" preferences, using device-protected
 * storage in the locked phase. After unlock it copies the device-protected "list" and boot data
 * into the main preferences. It then turns each saved JSON entry into a wake-up alarm for
 * ReminderReceiver, and after unlock it refreshes the home-screen widget.
 */
package com.norvabex.wuribushangxiang;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
    private static final String KEY_BOOT_KIND = "boot_kind"; // locked / unlocked

    @Override public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // The locked broadcast arrives before the user unlocks. Only device-protected storage can
        // be read at that point, so the two phases store their data in different places.
        boolean locked = Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action);
        boolean unlocked = Intent.ACTION_BOOT_COMPLETED.equals(action);

        if (!locked && !unlocked) return;

        // ★ 开机瞬间烙印：锁后/解锁后各记录一次
        // locked 阶段用 device protected storage context 先写一份，unlocked 再同步。
        Context ps = null; // protected storage context
        if (locked) {
            try { ps = ctx.createDeviceProtectedStorageContext(); } catch (Exception ignored) {}
        }
        // If creating the protected context throws, the code falls back to the normal context.
        Context store = (ps != null) ? ps : ctx;

        SharedPreferences p = store.getSharedPreferences("wuri_sched", Context.MODE_PRIVATE);
        try {
            p.edit()
                .putLong("boot_time", System.currentTimeMillis())
                .putString(KEY_BOOT_KIND, locked ? "locked" : "unlocked")
                .apply();
        } catch (Exception ignored) {}

        // 解锁后，再写一次主 prefs
        if (unlocked) {
            try {
                // 把 protected storage 里的 list / boot_time 同步回主 prefs
                Context pps = ctx.createDeviceProtectedStorageContext();
                SharedPreferences pp = pps.getSharedPreferences("wuri_sched", Context.MODE_PRIVATE);
                String list = pp.getString("list", null);
                // The unlocked phase has just written its own boot_time above. If the protected
                // copy holds a positive boot_time, it overwrites that value, so the locked-phase
                // timestamp wins.
                if (list != null) p.edit().putString("list", list).apply();
                long bt = pp.getLong("boot_time", 0);
                String bk = pp.getString(KEY_BOOT_KIND, "");
                if (bt > 0) p.edit().putLong("boot_time", bt).putString(KEY_BOOT_KIND, bk).apply();
            } catch (Exception ignored) {}
        }

        // 开机后重建指定时提醒
        String listJson = p.getString("list", "[]");
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        boolean canExact = true;
        // From API 31 exact alarms can be denied, and then the loop below uses inexact alarms
        // instead.
        if (Build.VERSION.SDK_INT >= 31) canExact = am.canScheduleExactAlarms();
        try {
            JSONArray arr = new JSONArray(listJson);
            long now = System.currentTimeMillis();
            for (int i=0;i<arr.length();i++){
                JSONObject o = arr.getJSONObject(i);
                // A missing or non-integer id throws, and the outer catch then ends the whole
                // loop. An unparseable "at" skips only that entry.
                int id = o.getInt("id");
                long at;
                try { at = Instant.parse(o.getString("at")).toEpochMilli(); }
                catch (Exception e) { continue; }
                boolean miss = false;
                // Past times within 12 hours (43,200,000 ms) fire 5 s from now. For example, a
                // time 3 hours ago becomes now+5000, while one 13 hours ago is dropped.
                if (at <= now) {
                    if (now - at > 12L*60*60*1000) continue; // 超12h丢弃
                    miss = true; at = now + 5000;
                }
                Intent ai = new Intent(ctx, ReminderReceiver.class);
                ai.putExtra("nid", id);
                String rtitle = o.optString("title","戊日不上香");
                if (miss && !rtitle.startsWith("")) rtitle = "" + rtitle;
                ai.putExtra("title", rtitle);
                ai.putExtra("body", o.optString("body",""));
                // 顺带透传 jingSid/jingSec 给 ReminderReceiver
                String jsid = o.optString("jingSid", null);
                if (jsid != null) ai.putExtra("jingSid", jsid);
                // Absent jingSec is sent as -1.
                ai.putExtra("jingSec", o.optInt("jingSec", -1));
                // The entry id is the request code. Re-running with the same id therefore matches
                // the earlier PendingIntent, updates its extras, and replaces its alarm instead of
                // adding a second one.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, id, ai,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // 优先用 exact，受限时降级 inexact
                if (canExact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                }
            }
        } catch (Exception ignored) {}

        // 顺带刷一下桌面 widget（解锁后）
        if (unlocked) {
            try { WuriWidget.updateAll(ctx); WuriWidget.scheduleDailyTick(ctx); } catch (Exception ignored) {}
        }
    }
}
