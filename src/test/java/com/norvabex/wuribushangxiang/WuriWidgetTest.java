/*
 * Tests of the home-screen widget and of the WuDayInfo date helpers it displays. The first test
 * places a widget and launches MainActivity, which arms the daily tick. It then fires the tick and
 * checks that the widget's text matches WuDayInfo for today, that the next tick was armed and that
 * a tap opens the app. The other two tests pin the lunar, weekday and stem-branch results for
 * fixed dates.
 */
package com.norvabex.wuribushangxiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WuriWidgetTest {

    @Test
    public void tickRefreshesPlacedWidgetAndTapOpensApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WuriWidget.class, R.layout.widget_wuri);
        View v = widgets.getViewFor(id);
        ((TextView) v.findViewById(R.id.w_line1)).setText("");

        // 启动 App 时排好每日刷新；闹钟到点，广播送到清单里的 WidgetTickReceiver
        Robolectric.setupActivity(MainActivity.class);
        // Removes the launch from the queue, so the activity read after the click is the one the
        // widget opened.
        shadowOf(app).clearNextStartedActivities();
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // No reminders are scheduled here, so the next scheduled alarm is the widget tick.
        ShadowAlarmManager.ScheduledAlarm tick = am.peekNextScheduledAlarm();
        am.fireAlarm(tick);
        shadowOf(Looper.getMainLooper()).idle();

        // The view is fetched again because the refresh replaces the widget's views.
        v = widgets.getViewFor(id);
        LocalDate d = LocalDate.now();
        int y = d.getYear(), m = d.getMonthValue(), dd = d.getDayOfMonth();
        assertEquals(m + "月" + dd + "日", text(v, R.id.w_line1));
        assertEquals(WuDayInfo.weekdayStr(y, m, dd) + " · 农历" + WuDayInfo.lunarStr(y, m, dd), text(v, R.id.w_line2));
        assertEquals(WuDayInfo.ganzhi(y, m, dd) + "日", text(v, R.id.w_ganzhi));
        int left = WuDayInfo.daysToNextWu(y, m, dd);
        TextView banner = v.findViewById(R.id.w_banner);
        // The banner has three cases chosen by left; for example left = 5 gives "距戊日还有 5 天", and
        // the expected colour is chosen in step with the text.
        String want = left == 0 ? "今日戊日 · 不上香" : left == 1 ? "明日戊日" : "距戊日还有 " + left + " 天";
        int color = left == 0 ? 0xFFE0533D : left == 1 ? 0xFFF0A13C : 0xFF8FC7B5;
        assertEquals(want, banner.getText().toString());
        assertEquals(color, banner.getCurrentTextColor());

        // 刷新后又排好了下一次
        ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(WidgetTickReceiver.ACTION_TICK, shadowOf(next.operation).getSavedIntent().getAction());
        assertEquals(AlarmManager.INTERVAL_DAY, next.interval);

        v.findViewById(R.id.w_root).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void lunarDatesFromPlatformCalendar() {
        assertEquals("正月初一", WuDayInfo.lunarStr(2026, 2, 17));
        // 2025 has a leap sixth month, and its first day is spelled with the 闰 prefix.
        assertEquals("闰六月初一", WuDayInfo.lunarStr(2025, 7, 25));
        // A January date before the lunar new year falls in the previous lunar year's 冬月.
        assertEquals("冬月廿五", WuDayInfo.lunarStr(2000, 1, 1));
        assertEquals("腊月二十", WuDayInfo.lunarStr(2026, 2, 7));
        // A 30-day 腊月 ends on 三十.
        assertEquals("腊月三十", WuDayInfo.lunarStr(2023, 1, 21));
        assertEquals("星期六", WuDayInfo.weekdayStr(2000, 1, 1));
        assertEquals("星期日", WuDayInfo.weekdayStr(2000, 1, 2));
    }

    @Test
    public void stemBranchCycleAndDaysToWu() {
        assertEquals("戊午", WuDayInfo.ganzhi(2000, 1, 1));
        // A 戊 day counts as 0 days away, not 10.
        assertEquals(0, WuDayInfo.daysToNextWu(2000, 1, 1));
        // 跨年：前一天为丁巳，明日即戊日
        assertEquals("丁巳", WuDayInfo.ganzhi(1999, 12, 31));
        assertEquals(1, WuDayInfo.daysToNextWu(1999, 12, 31));
        // 跨月：1 月 31 日戊子，2 月 1 日己丑，距下个戊日 9 天
        assertEquals("戊子", WuDayInfo.ganzhi(2000, 1, 31));
        assertEquals("己丑", WuDayInfo.ganzhi(2000, 2, 1));
        // The stems run in a cycle of ten, so from 己 on 2000-02-01 the next 戊 (戊戌) is nine days
        // later.
        assertEquals(9, WuDayInfo.daysToNextWu(2000, 2, 1));
        // 六十日一周，闰年二月也算进去
        assertEquals("戊午", WuDayInfo.ganzhi(2000, 3, 1));
        // A date far from 2000 checks that the cycle holds over decades.
        assertEquals("甲子", WuDayInfo.ganzhi(1949, 10, 1));
    }
}
