/*
 * Builds the text a date widget shows: the weekday, the lunar month and day from one shared ICU
 * ChineseCalendar, the day's stem-branch pair, and the days left until the next day whose stem is
 * 戊. The last two both come from cycleIndex, the day's place in the sixty-day cycle.
 */
package com.norvabex.wuribushangxiang;

import android.content.Context;
import android.icu.util.ChineseCalendar;

import java.time.LocalDate;
import java.util.GregorianCalendar;

/** 戊日小组件的日期信息：星期、农历、日干支、距下一个戊日的天数。月份 m 从 1 起。 */
public final class WuDayInfo {
    private static final String GAN = "甲乙丙丁戊己庚辛壬癸";
    private static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final String[] WEEK = {"一", "二", "三", "四", "五", "六", "日"};
    // 2000-01-01 为戊午日，在六十甲子中序号 54（从 0 起）
    private static final long BASE_EPOCH_DAY = LocalDate.of(2000, 1, 1).toEpochDay();
    private static final int BASE_INDEX = 54;

    private static ChineseCalendar sLunar;

    private WuDayInfo() {}

    /** 准备农历日历，只建一次，之后复用。 */
    public static void ensure(Context ctx) {
        // The context takes no part; the call only makes sure the shared calendar exists.
        lunar();
    }

    private static synchronized ChineseCalendar lunar() {
        if (sLunar == null) sLunar = new ChineseCalendar();
        return sLunar;
    }

    public static String weekdayStr(int y, int m, int d) {
        // getValue() runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes WEEK.
        return "星期" + WEEK[LocalDate.of(y, m, d).getDayOfWeek().getValue() - 1];
    }

    /** 农历月日，如「正月初一」「闰六月初一」。 */
    public static synchronized String lunarStr(int y, int m, int d) {
        // This method and lunar() lock the same class, so one caller's set and get calls on the
        // shared calendar never interleave with another's.
        ChineseCalendar cal = lunar();
        // 取当地正午，避开零点附近的时区与夏令时问题
        cal.setTimeInMillis(new GregorianCalendar(y, m - 1, d, 12, 0).getTimeInMillis());
        // ICU counts lunar months from 0, hence the +1.
        int month = cal.get(ChineseCalendar.MONTH) + 1;
        int day = cal.get(ChineseCalendar.DAY_OF_MONTH);
        boolean leap = cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        String dayStr;
        // Day 10 gives 初十, 15 gives 十五, 20 gives 二十, 21 gives 廿一 and 30 gives 三十.
        if (day <= 10) dayStr = "初" + DIGITS[day];
        else if (day < 20) dayStr = "十" + DIGITS[day - 10];
        else if (day == 20) dayStr = "二十";
        else if (day < 30) dayStr = "廿" + DIGITS[day - 20];
        else dayStr = "三十";
        return (leap ? "闰" : "") + MONTHS[month - 1] + "月" + dayStr;
    }

    /** 六十甲子中的序号（0 = 甲子）。 */
    private static int cycleIndex(int y, int m, int d) {
        // floorMod keeps days before the base day in range: on the base day the index is 54, which
        // ganzhi turns into 戊午, and one day earlier it is 53.
        return (int) Math.floorMod(LocalDate.of(y, m, d).toEpochDay() - BASE_EPOCH_DAY + BASE_INDEX, 60L);
    }

    public static String ganzhi(int y, int m, int d) {
        int i = cycleIndex(y, m, d);
        return "" + GAN.charAt(i % 10) + ZHI.charAt(i % 12);
    }

    /** 当日天干为戊时为 0，否则为到下一个戊日的天数（1 … 9）。 */
    public static int daysToNextWu(int y, int m, int d) {
        // The stem is index % 10 and 戊 is stem 4, so the base day gives 4 - 4 = 0, and the next
        // day gives floorMod(4 - 5, 10) = 9.
        return Math.floorMod(4 - cycleIndex(y, m, d) % 10, 10);
    }
}
