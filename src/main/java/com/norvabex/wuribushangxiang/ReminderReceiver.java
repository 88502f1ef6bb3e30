/*
 * Turns a reminder broadcast into a local notification. The extras are read with fallbacks, the
 * high-importance channel is created on every receipt, and tapping the notification relaunches
 * MainActivity carrying jingSid and jingSec. nid is used both as the PendingIntent request code
 * and as the notification id, so two broadcasts with the same nid replace each other's
 * notification and tap intent.
 */
package com.norvabex.wuribushangxiang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收提醒广播，弹出本地通知。
 * 可携带 jingSid 与 jingSec，点击通知时一并传回 MainActivity。
 */
public class ReminderReceiver extends BroadcastReceiver {
    static final String CH_ID = "wuri_reminder";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        int nid = intent.getIntExtra("nid", 0);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String jingSid = intent.getStringExtra("jingSid");
        // -1 marks a missing jingSec. It is forwarded only when jingSid is present.
        int jingSec = intent.getIntExtra("jingSec", -1);
        if (title == null) title = "戊日不上香";
        if (body == null) body = "";

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Re-creating an existing channel id is allowed and does not reset importance the user has
        // changed, so calling this on every broadcast is fine.
        NotificationChannel ch = new NotificationChannel(CH_ID, "上香提醒", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("戊日及斋醮日期提醒");
        nm.createNotificationChannel(ch);

        Intent open = new Intent(ctx, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP reuses a
        // running MainActivity and removes the activities above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (jingSid != null) {
            open.putExtra("jingSid", jingSid);
            open.putExtra("jingSec", jingSec);
        }
        PendingIntent pi = PendingIntent.getActivity(
                ctx, nid, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(ctx, CH_ID);
        b.setSmallIcon(R.drawable.ic_stat_notify);
        b.setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setContentIntent(pi)
         .setAutoCancel(true);

        nm.notify(nid, b.build());
    }
}
