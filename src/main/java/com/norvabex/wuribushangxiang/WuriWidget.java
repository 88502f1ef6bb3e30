/*
 * Draws a date widget showing today's date, weekday, lunar date, ganzhi day and a countdown banner
 * based on WuDayInfo.daysToNextWu, all computed from the device's current date. updateAll builds
 * the strings once and applies them to every placed instance. scheduleDailyTick registers a
 * repeating broadcast to WidgetTickReceiver, which calls both methods again so the display rolls
 * over after midnight. Exceptions are swallowed, which leaves the widgets as they were last drawn.
 */
package com.norvabex.wuribushangxiang;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.util.Calendar;

/** 戊日倒数小组件。到点刷新时更新显示；点击打开 App。 */
public class WuriWidget extends AppWidgetProvider {

    /**
     * A fixed request code makes every scheduleDailyTick call resolve to the same PendingIntent,
     * so the new alarm replaces the old one instead of adding another.
     */
    static final int REQ_TICK = 9001;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] widgetIds) {
        updateAll(ctx);
    }

    /** 静态刷新入口：计算今日信息并更新所有实例。 */
    public static void updateAll(Context ctx) {
        try {
            // 确保 WuDayInfo 已加载
            WuDayInfo.ensure(ctx);

            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, WuriWidget.class));
            if (ids.length == 0) return;

            // LocalDate.now uses the system default time zone, so every line follows the device's
            // local date.
            LocalDate d = LocalDate.now();
            int y = d.getYear(), mo = d.getMonthValue(), dd = d.getDayOfMonth();
            String dateLine = mo + "月" + dd + "日";
            String infoLine = WuDayInfo.weekdayStr(y, mo, dd) + " · 农历" + WuDayInfo.lunarStr(y, mo, dd);
            String ganzhiLine = WuDayInfo.ganzhi(y, mo, dd) + "日";
            int daysLeft = WuDayInfo.daysToNextWu(y, mo, dd);
            String banner;
            int bannerColor;
            // Example: daysLeft 0 shows the today banner, 1 shows the tomorrow banner, and 6 shows
            // "距戊日还有 6 天", each with its own color.
            if (daysLeft == 0) {
                banner = "今日戊日 · 不上香"; bannerColor = 0xFFE0533D;
            } else if (daysLeft == 1) {
                banner = "明日戊日"; bannerColor = 0xFFF0A13C;
            } else {
                banner = "距戊日还有 " + daysLeft + " 天"; bannerColor = 0xFF8FC7B5;
            }

            for (int id : ids) {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_wuri);
                v.setTextViewText(R.id.w_line1, dateLine);
                v.setTextViewText(R.id.w_line2, infoLine);
                v.setTextViewText(R.id.w_ganzhi, ganzhiLine);
                v.setTextViewText(R.id.w_banner, banner);
                v.setTextColor(R.id.w_banner, bannerColor);

                Intent open = new Intent(ctx, MainActivity.class);
                // The per-instance request code keeps each widget's tap intent separate.
                PendingIntent pi = PendingIntent.getActivity(
                        ctx, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                v.setOnClickPendingIntent(R.id.w_root, pi);

                mgr.updateAppWidget(id, v);
            }
        } catch (Exception ignored) {}
    }

    /** 设置从明日 00:05 起每日重复的刷新闹钟。 */
    public static void scheduleDailyTick(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, WidgetTickReceiver.class);
            i.setAction(WidgetTickReceiver.ACTION_TICK);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_TICK, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar cal = Calendar.getInstance();
            // The day is advanced before the time is set, so the target is always tomorrow at
            // 00:05. For example, a call at 00:01 targets the next day rather than four minutes
            // later.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 5);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // RTC does not wake the device, and inexact repeating lets the system deliver late. A
            // sleeping device therefore refreshes when it next wakes, not exactly at 00:05.
            am.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        } catch (Exception ignored) {}
    }
}
