/*
 * Handles the daily tick broadcast. It ignores other actions, redraws every WuriWidget instance,
 * and then re-registers the repeating alarm.
 */
package com.norvabex.wuribushangxiang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetTickReceiver extends BroadcastReceiver {
    static final String ACTION_TICK = "com.norvabex.wuribushangxiang.WIDGET_TICK";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!ACTION_TICK.equals(intent.getAction())) return;
        WuriWidget.updateAll(ctx);
        WuriWidget.scheduleDailyTick(ctx);
    }
}
