/*
 * Draws a home-screen widget that summarizes today's practice from a JSON string cached in the
 * "wuri_widget" shared preferences under the key "practice". The system's onUpdate and any direct
 * call to the static updateAll take the same path. The JSON is parsed once into two text lines and
 * a color, and these are then applied to every placed instance together with a tap action that
 * opens MainActivity. A code path that changes the cache can call updateAll to redraw without
 * waiting for a system update. A parse failure keeps whatever lines were already set, and any
 * other failure skips the redraw silently.
 */
package com.norvabex.wuribushangxiang;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class PracticeWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] widgetIds) {
        updateAll(ctx);
    }

    public static void updateAll(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PracticeWidget.class));
            // With no placed instances there is nothing to draw, so reading and parsing the cache
            // are skipped.
            if (ids.length == 0) return;

            // Read cached practice summary
            SharedPreferences sp = ctx.getSharedPreferences("wuri_widget", Context.MODE_PRIVATE);
            String json = sp.getString("practice", null);

            // These defaults stay when there is no cache, when total is zero or missing, or when
            // parsing fails before the lines are replaced.
            String line1 = "今日功课";
            String line2 = "打开 App 查看";
            int total = 0, done = 0;

            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    total = obj.optInt("total", 0);
                    done  = obj.optInt("done", 0);
                    JSONArray items = obj.optJSONArray("items");
                    if (total > 0) {
                        line1 = "今日功课 " + done + "/" + total;
                        if (items != null) {
                            StringBuilder sb = new StringBuilder();
                            // Example: items [{"name":"A","done":true},{"name":"B"}] gives "✓ A ·
                            // ○ B". A missing done flag counts as not done, and a missing name
                            // shows as empty.
                            for (int i = 0; i < items.length(); i++) {
                                // getJSONObject throws on an element that is not an object. The
                                // catch then keeps the count already put in line1, but line2 stays
                                // at its default.
                                JSONObject it = items.getJSONObject(i);
                                if (sb.length() > 0) sb.append(" · ");
                                boolean ok = it.optBoolean("done", false);
                                sb.append(ok ? "✓ " : "○ ").append(it.optString("name", ""));
                            }
                            line2 = sb.toString();
                        } else {
                            // Without an item list only the counts are shown. For example, done 2
                            // and total 5 gives "还有 3 项未完成".
                            line2 = done == total ? "全部完成 🎉" : "还有 " + (total - done) + " 项未完成";
                        }
                    }
                } catch (Exception ignored) {}
            }
            int doneColor = 0xFF8FC7B5;
            // The done color applies only when total is positive and done equals total. Every
            // other case, including no cache, uses the other value.
            int textColor = (total > 0 && done == total) ? doneColor : 0xFFF0A13C;

            for (int id : ids) {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_practice);
                v.setTextViewText(R.id.p_line1, line1);
                v.setTextViewText(R.id.p_line2, line2);
                v.setTextColor(R.id.p_line1, textColor);

                // Using the widget id as the request code gives each instance its own
                // PendingIntent. FLAG_UPDATE_CURRENT refreshes one that already exists for that
                // id.
                Intent open = new Intent(ctx, MainActivity.class);
                PendingIntent pi = PendingIntent.getActivity(
                        ctx, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                v.setOnClickPendingIntent(R.id.p_root, pi);

                mgr.updateAppWidget(id, v);
            }
        } catch (Exception ignored) {}
    }
}
