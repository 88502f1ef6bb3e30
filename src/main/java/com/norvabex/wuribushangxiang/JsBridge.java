/*
 * Exposes native Android features to JavaScript running in a WebView: permission checks, reminder
 * alarms, image sharing, printing, Chinese text-to-speech, widget data, audio downloads, backup
 * saving, app launching and commands for two audio services. Reminder scheduling keeps the entries
 * it armed as a JSON array under one key in the PREFS store, and mirrors it into device-protected
 * storage. cancelAll reads that list back to find which alarms to cancel. Views and the speech
 * engine are used on the UI thread, while sharing and downloading start a new thread per call and
 * report back through JavaScript evaluated in webView. Most failures are swallowed and reported as
 * empty strings, -1, false or empty JSON.
 */
package com.norvabex.wuribushangxiang;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript bridge interface for the WebView.
 *
 * <p>All exposed methods are annotated with
 * {@link android.webkit.JavascriptInterface} as required by the Android
 * WebView security model.
 *
 * <p>Methods that need to execute on the UI thread (TTS, print) dispatch to
 * the Activity via {@link Activity#runOnUiThread}.  Others (share, download)
 * spawn their own background threads.
 */
public class JsBridge {

  /**
   * Package-visible names of the preferences store and of the key that holds the schedule JSON
   * array; the same pair is used for both credential and device-protected storage.
   */
  static final String PREFS    = "wuri_sched";
  static final String KEY_LIST = "list";

  private final Activity                  activity;
  private final WebView                   webView;   // may be null if not wired
  /**
   * Created lazily on the UI thread by ttsSpeak and set back to null by shutdownTts; each use in
   * this class checks it for null or runs after such a check.
   */
  private       TextToSpeech              tts;
  /**
   * Holds the hidden WebView from the latest printHtml call, so that the following call can detach
   * it from the layout.
   */
  private final AtomicReference<WebView>  printWebView = new AtomicReference<>();

  public JsBridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView  = webView;
  }

  // ─── Permissions ─────────────────────────────────────────────────────────

  private boolean notifGranted() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases count as
    // granted.
    if (Build.VERSION.SDK_INT < 33) return true;
    return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean exactAlarmOk() {
    // Before API 31 exact alarms need no special access; from then on canScheduleExactAlarms
    // decides, and a missing AlarmManager counts as not allowed.
    if (Build.VERSION.SDK_INT < 31) return true;
    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    return am != null && am.canScheduleExactAlarms();
  }

  @JavascriptInterface
  public String getPermissions() {
    try {
      // Builds a result such as {"notif":"prompt","exactAlarm":true}; any exception yields {}
      // instead.
      JSONObject o = new JSONObject();
      String n = "granted";
      // An ungranted permission maps to denied when Android says a rationale should be shown, and
      // to prompt otherwise; below API 33 the value stays granted.
      if (Build.VERSION.SDK_INT >= 33 && !notifGranted()) {
        n = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) ? "denied" : "prompt";
      }
      o.put("notif", n);
      o.put("exactAlarm", exactAlarmOk());
      return o.toString();
    } catch (Exception e) { return "{}"; }
  }

  @JavascriptInterface
  public void requestNotifPermission() {
    if (Build.VERSION.SDK_INT >= 33 && !notifGranted()) {
      // Request code 1001 identifies this request; the answer arrives through the Activity's
      // permission result callback, not through this method.
      activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
    } else {
      // When there is nothing to ask, the page is told at once; the script calls
      // window.__wuriPermResult with true only if the page defined it, and it runs on the UI
      // thread because WebView calls must run there.
      activity.runOnUiThread(new Runnable() {
        public void run() {
          webView.evaluateJavascript("window.__wuriPermResult&&window.__wuriPermResult(true)", null);
        }
      });
    }
  }

  @JavascriptInterface
  public void openExactAlarmSettings() {
    try {
      // The package: URI opens the exact-alarm page for this app; if that intent cannot be
      // started, the fallback opens the same action without data, and a second failure is ignored.
      Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
          Uri.parse("package:" + activity.getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(i);
    } catch (Exception e) {
      try {
        Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
      } catch (Exception ignored) {}
    }
  }

  // ─── Scheduling helpers ───────────────────────────────────────────────────

  private PendingIntent makePi(int nid, String title, String body,
                                String jingSid, int jingSec) {
    // Builds the broadcast PendingIntent for ReminderReceiver, with the reminder text in extras.
    // Android matches PendingIntents by request code and intent but not extras, so nid alone tells
    // entries apart. FLAG_UPDATE_CURRENT overwrites the extras of an existing one with the same
    // nid, and FLAG_IMMUTABLE is required from API 31.
    Intent it = new Intent(activity, ReminderReceiver.class);
    it.putExtra("nid", nid);
    it.putExtra("title", title);
    it.putExtra("body", body);
    // jingSid is added only when present, while jingSec is always written, with -1 when the entry
    // has none.
    if (jingSid != null) it.putExtra("jingSid", jingSid);
    it.putExtra("jingSec", jingSec);
    return PendingIntent.getBroadcast(activity, nid, it,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  // Overload for cancel
  private PendingIntent makePi(int nid, String title, String body) {
    // Empty texts and no jingSid still match the scheduled PendingIntent, since extras are left
    // out of PendingIntent matching.
    return makePi(nid, title, body, null, -1);
  }

  @JavascriptInterface
  public void cancelAll() {
    // Only alarms listed in the stored schedule are cancelled, as the stored ids are this class's
    // only record of which request codes were used.
    SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String js = sp.getString(KEY_LIST, "[]");
    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    try {
      JSONArray arr = new JSONArray(js);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.getJSONObject(i);
        int nid = o.getInt("id");
        Intent it = new Intent(activity, ReminderReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none exists for
        // this id, so this loop never creates one just to cancel it.
        PendingIntent pi = PendingIntent.getBroadcast(
            activity, nid, it,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
          if (am != null) am.cancel(pi);
          // Cancelling the PendingIntent as well as the alarm means a later FLAG_NO_CREATE lookup
          // for this id returns null.
          pi.cancel();
        }
      }
    } catch (Exception ignored) {}
    // Both stores are cleared even when parsing or cancelling stopped partway through the list.
    sp.edit().putString(KEY_LIST, "[]").apply();
    syncScheduleToDeviceProtected("[]");
  }

  /** Return the raw schedule JSON from SharedPreferences (for diagnostics). */
  @JavascriptInterface
  public String getScheduleDump() {
    try {
      SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      return sp.getString(KEY_LIST, "[]");
    } catch (Exception e) { return "[]"; }
  }

  /** Returns the stored "boot_time" value, or 0 if absent. */
  @JavascriptInterface
  public long getBootReceiverTime() {
    try {
      SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // Nothing in this class writes boot_time or boot_kind; they are only read here.
      return sp.getLong("boot_time", 0);
    } catch (Exception e) { return 0; }
  }

  /**
   * Schedule a batch of alarms and persist the scheduled entries.
   *
   * Design:
   *   - Use CPU local time (Calendar) for daily triggers.
   *   - Use AlarmManager.setInexactRepeating for daily alarms.
   *   - Use setExactAndAllowWhileIdle for ISO one-shot alarms when exact
   *     alarms are allowed, otherwise setAndAllowWhileIdle.
   *   - Persist the schedule to SharedPreferences AND device-protected storage.
   *
   * @param json JSON array of objects with keys: id (int), title, body,
   *             jingSid, jingSec, at
   *             where "at" is either an ISO-8601 instant or "daily@HH:MM".
   * @return the number of alarms scheduled
   */
  @JavascriptInterface
  public int schedule(String json) {
    // Without an AlarmManager nothing is armed and the stored list is left as it was, because the
    // method returns before persisting.
    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return 0;
    // Read once per batch, so every one-shot entry in this call uses the same alarm method.
    boolean exactOk = exactAlarmOk();
    int count = 0;
    // Collects only the entries that were actually armed; this array, not the input, becomes the
    // persisted schedule.
    JSONArray scheduled = new JSONArray();
    try {
      JSONArray arr = new JSONArray(json);
      // One reference time for the whole batch keeps the past-or-future checks consistent between
      // entries.
      long nowMs = System.currentTimeMillis();
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o    = arr.getJSONObject(i);
        int nid         = o.getInt("id");
        // A missing title falls back to a fixed default; body defaults to empty and jingSec to -1.
        String title    = o.optString("title", "戊日不上香");
        String body     = o.optString("body",  "");
        // With a null fallback a missing jingSid yields null, and makePi then leaves that extra
        // out.
        String jingSid  = o.optString("jingSid", null);
        int jingSec     = o.optInt("jingSec", -1);
        // id and at are required: getInt or getString throw on a missing key, which leaves the
        // loop through the outer catch, so later entries are not armed but those already armed are
        // still persisted.
        String at = o.getString("at");
        long t;
        boolean repeating = false;
        try {
          if (at.startsWith("daily@")) {
            // Example: daily@07:30 splits into 07 and 30; a value with no colon or with
            // non-numeric parts throws, and the catch below skips the entry.
            String[] hm = at.substring(6).split(":");
            // Use CPU local time
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            cal.set(Calendar.MINUTE,      Integer.parseInt(hm[1]));
            cal.set(Calendar.SECOND,      0);
            cal.set(Calendar.MILLISECOND, 0);
            t = cal.getTimeInMillis();
            // If already past today, set for tomorrow
            if (t <= nowMs + 1000) t += AlarmManager.INTERVAL_DAY;
            repeating = true;
          } else {
            // Any string Instant.parse rejects throws, and the entry is skipped without being
            // stored.
            t = java.time.Instant.parse(at).toEpochMilli();
          }
        } catch (Exception ex) { continue; }

        // Skip expired one-shot alarms
        if (!repeating && t <= nowMs + 1000) continue;

        // Reusing an id replaces that id's earlier alarm, because AlarmManager treats a matching
        // PendingIntent as the same alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent pi = makePi(nid, title, body, jingSid, jingSec);
        if (repeating) {
          // Inexact repeating — tolerates a few minutes of drift
          am.setInexactRepeating(AlarmManager.RTC_WAKEUP, t,
              AlarmManager.INTERVAL_DAY, pi);
        } else if (exactOk) {
          // One-shot reminders fire exactly and during idle when exact alarms are allowed;
          // otherwise the while-idle call below still fires but the system may defer it.
          am.setExactAndAllowWhileIdle(
              AlarmManager.RTC_WAKEUP, t, pi);
        } else {
          am.setAndAllowWhileIdle(
              AlarmManager.RTC_WAKEUP, t, pi);
        }
        // The input object is stored as given, so the persisted list keeps the at string, not the
        // computed trigger time.
        scheduled.put(o);
        count++;
      }
    } catch (Exception ignored) {}
    // Persist
    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString(KEY_LIST, scheduled.toString()).apply();
    // The regular store is written first, then the device-protected copy, both with the same JSON
    // string.
    syncScheduleToDeviceProtected(scheduled.toString());
    return count;
  }

  /**
   * Write the schedule JSON to device-protected SharedPreferences so that
   * it can be read during Direct Boot (before first unlock).
   */
  private void syncScheduleToDeviceProtected(String json) {
    try {
      // Device-protected storage can be read before the first unlock after boot; a failure here is
      // ignored and leaves the regular store as the only copy.
      Context dpContext =
          activity.createDeviceProtectedStorageContext();
      dpContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit().putString(KEY_LIST, json).apply();
    } catch (Exception ignored) {}
  }

  /** Return the stored "boot_kind" value, or empty string. */
  @JavascriptInterface
  public String getBootKind() {
    try {
      SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      return sp.getString("boot_kind", "");
    } catch (Exception e) { return ""; }
  }

  /**
   * Cancel a single alarm by id.
   * Must cancel using the same PendingIntent flags as schedule().
   */
  @JavascriptInterface
  public void cancelSchedule(int id) {
    try {
      // The PendingIntent built with empty texts matches the one from schedule because extras are
      // ignored in matching; unlike cancelAll, this creates one if none exists and then cancels
      // it, and the stored list is not changed.
      AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      PendingIntent pi = makePi(id, "", "");
      am.cancel(pi);
      pi.cancel();
    } catch (Exception ignored) {}
  }

  // ─── Sharing ─────────────────────────────────────────────────────────────

  @JavascriptInterface
  public void shareImage(final String dataUrl, final String name) {
    new Thread(new Runnable() {
      public void run() {
        try {
          // Everything up to and including the first comma of a data URL is dropped; a string with
          // no comma is decoded whole, and invalid Base64 throws into the catch.
          String b64 = dataUrl;
          int comma = b64.indexOf(',');
          if (comma >= 0) b64 = b64.substring(comma + 1);
          byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
          File dir = new File(activity.getCacheDir(), "share");
          // mkdirs() may return false if dir already exists — that is fine.
          // We do NOT check the return value; any genuine filesystem failure
          // surfaces as an exception in the try/catch below.
          dir.mkdirs();
          // Each character other than a letter, digit, underscore or hyphen becomes an underscore,
          // so my card.v2 becomes my_card_v2 and no path separator reaches the file name; a
          // repeated name overwrites the earlier file.
          String safe = (name != null ? name : "wuri").replaceAll("[^A-Za-z0-9_-]", "_");
          File out = new File(dir, safe + ".png");
          FileOutputStream fos = new FileOutputStream(out);
          try { fos.write(bytes); } finally { fos.close(); }
          // getUriForFile throws if no FileProvider with this authority covers the share
          // directory; the catch swallows it and no chooser opens.
          final Uri uri = FileProvider.getUriForFile(
              activity, activity.getPackageName() + ".fileprovider", out);
          activity.runOnUiThread(new Runnable() {
            public void run() {
              Intent send = new Intent(Intent.ACTION_SEND);
              send.setType("image/png");
              send.putExtra(Intent.EXTRA_STREAM, uri);
              // The read grant lets the receiving app open the content URI without a storage
              // permission.
              send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              Intent chooser = Intent.createChooser(send, "分享");
              chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              activity.startActivity(chooser);
            }
          });
        } catch (Exception ignored) {}
      }
    }).start();
  }

  // ─── Printing ─────────────────────────────────────────────────────────────

  @JavascriptInterface
  public void printHtml(final String html) {
    // All of the work runs on the UI thread, because WebViews may only be created and used there.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        try {
          WebView pw = new WebView(activity);
          WebView old = printWebView.getAndSet(pw);
          pw.setVisibility(View.INVISIBLE);
          // The print WebView is attached at 1x1 and invisible; the previous call's view is
          // removed, so only the latest one stays in the Activity.
          if (old != null && old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
          // addContentView puts the view into the Activity's layout; the HTML is loaded into this
          // attached view and printed from it.
          activity.addContentView(pw, new ViewGroup.LayoutParams(1, 1));
          pw.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
              try {
                PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (pm != null) {
                  // The adapter comes from the view passed to the callback, which is the hidden
                  // print WebView; default attributes leave page settings to the print dialog.
                  PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("wuri-year");
                  PrintAttributes attrs = new PrintAttributes.Builder().build();
                  pm.print("戊日年览", adapter, attrs);
                }
              } catch (Exception ignored) {}
            }
          });
          // With a null base URL the document loads as about:blank, so relative URLs in html have
          // nothing to resolve against.
          pw.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } catch (Exception ignored) {}
      }
    });
  }

  // ─── Text-to-speech ───────────────────────────────────────────────────────

  private void speakChunks(String text) {
    // Splits long text into utterances of at most 400 characters, preferring to end each at a
    // Chinese sentence mark or a newline.
    if (tts == null) return;
    final int CHUNK = 400;
    int start = 0, idx = 0, len = text.length();
    while (start < len) {
      int end = Math.min(start + CHUNK, len);
      if (end < len) {
        int cutoff = end;
        // Scans back from the hard limit for a break character, but not into the first 100
        // characters of the piece, so no piece is cut very short. Example: for 1000 characters
        // with a full stop at index 349, the first piece covers 0 to 350; with no mark after index
        // 100 it covers 0 to 400.
        while (cutoff > start + 100) {
          char ch = text.charAt(cutoff - 1);
          if (ch == '。' || ch == '！' || ch == '？' || ch == '；' || ch == '\n') break;
          cutoff--;
        }
        if (cutoff > start + 100) end = cutoff;
      }
      // QUEUE_ADD appends behind anything already queued; the ids wuri0, wuri1 and so on count up
      // within a call and start again at 0 on each call.
      tts.speak(text.substring(start, end), TextToSpeech.QUEUE_ADD, null, "wuri" + idx);
      start = end; idx++;
    }
  }

  @JavascriptInterface
  public void ttsSpeak(final String text) {
    // Null or empty text returns before any engine is created.
    if (text == null || text.isEmpty()) return;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (tts == null) {
          // The engine is created once and reused, and gets the application context rather than
          // the Activity.
          tts = new TextToSpeech(activity.getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
              // tts is checked again because shutdownTts may have cleared the field before setup
              // finished; language, rate and voice are set only on success.
              if (status == TextToSpeech.SUCCESS && tts != null) {
                try {
                  tts.setLanguage(Locale.CHINESE);
                  tts.setSpeechRate(0.9f);
                  selectBestVoice();
                } catch (Exception ignored) {}
              }
              // The first text is queued from the callback, after setup, whatever the init status
              // was.
              speakChunks(text);
            }
          });
        } else {
          speakChunks(text);
        }
      }
    });
  }

  /**
   * Select the best-scoring Chinese voice available on the device.
   * Scores voices by: higher quality ranking, offline availability,
   * feminine names, and zh-CN locale match.
   */
  private void selectBestVoice() {
    try {
      // Only voices whose locale starts with zh or cmn are considered; a voice with no locale is
      // skipped.
      java.util.Set<android.speech.tts.Voice> voices = tts.getVoices();
      if (voices == null || voices.isEmpty()) return;
      android.speech.tts.Voice best = null;
      int bestScore = -1;
      for (android.speech.tts.Voice v : voices) {
        String nm = v.getName() == null ? "" : v.getName().toLowerCase(Locale.US);
        String lc = v.getLocale() == null ? "" : v.getLocale().toString().toLowerCase(Locale.US);
        if (!lc.startsWith("zh") && !lc.startsWith("cmn")) continue;
        // Example: a high-quality offline voice with locale zh_CN and female in its name scores 30
        // + 10 + 5 + 5 = 50; each name bonus is added once however many words match.
        int s = 0;
        // Quality: higher is better
        if (v.getQuality() >= android.speech.tts.Voice.QUALITY_HIGH) s += 30;
        else if (v.getQuality() >= android.speech.tts.Voice.QUALITY_NORMAL) s += 15;
        // Prefer voices that work offline
        if (!v.isNetworkConnectionRequired()) s += 10;
        // Prefer feminine voice names
        if (nm.contains("xiaoxiao") || nm.contains("yunxi") || nm.contains("female")
            || nm.contains("女") || nm.contains("f")) s += 5;
        // Prefer zh-CN over zh-TW/zh-HK
        if (nm.contains("zh-cn") || lc.startsWith("zh_cn")) s += 5;
        // A strictly higher score is needed to replace best, so on a tie the voice met first in
        // the set's iteration wins; starting at -1 lets a Chinese voice scoring zero still be
        // chosen.
        if (s > bestScore) { bestScore = s; best = v; }
      }
      // With no Chinese voice available, the engine keeps the voice chosen by setLanguage.
      if (best != null) tts.setVoice(best);
    } catch (Exception ignored) {}
  }

  /** Open the TTS settings page so the user can manually choose the engine/voice. */
  @JavascriptInterface
  public void openTtsSettings() {
    try {
      Intent i = new Intent();
      i.setAction("com.android.settings.TTS_SETTINGS");  // may vary by OEM
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(i);
    } catch (Exception e) {
      // Fallback to generic settings if TTS page not found
      try {
        Intent i = new Intent(Settings.ACTION_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
      } catch (Exception ignored) {}
    }
  }

  @JavascriptInterface
  public void ttsStop() {
    // Posted to the UI thread like ttsSpeak, so it runs after any speak posted before it; stop
    // also discards the chunks still queued.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        try { if (tts != null) tts.stop(); } catch (Exception ignored) {}
      }
    });
  }

  /** Called when the Activity is destroyed: shuts the engine down and releases its connection. */
  void shutdownTts() {
    try { if (tts != null) tts.shutdown(); } catch (Exception ignored) {}
    // Clearing the field means a later ttsSpeak builds a new engine.
    tts = null;
  }

  // ─── Widget ──────────────────────────────────────────────────────────────

  @JavascriptInterface
  public void pushWidgetData(String key, String value) {
    try {
      // apply updates the in-memory preferences at once and writes to disk later, so the widget
      // refresh right after reads the new value in this process.
      activity.getSharedPreferences("wuri_widget", Context.MODE_PRIVATE)
          .edit().putString(key, value).apply();
      WuriWidget.updateAll(activity);
      // Also refresh the practice-stats widget
      PracticeWidget.updateAll(activity);
    } catch (Exception ignored) {}
  }

  // ─── Background download ──────────────────────────────────────────────────

  /** Returns true if {@code f} resolves to a location inside {@code dir}. */
  private static boolean isInside(File dir, File f) throws java.io.IOException {
    // Canonical paths resolve .. segments and symbolic links, so a name like ../x ends up outside
    // dir and fails; the appended separator stops a sibling such as jing_audio2 from passing the
    // prefix test.
    String base = dir.getCanonicalPath() + File.separator;
    return f.getCanonicalPath().startsWith(base);
  }

  /** Run a JavaScript callback on the WebView main thread. */
  private void jsCallback(final String js) {
    // With no WebView wired in, callbacks are dropped; otherwise they run on the UI thread, where
    // evaluateJavascript must be called.
    if (webView == null) return;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        try { webView.evaluateJavascript(js, null); } catch (Exception ignored) {}
      }
    });
  }

  @JavascriptInterface
  public void downloadFile(final String url, final String filename) {
    new Thread(new Runnable() {
      public void run() {
        String localPath = "";
        File partial = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
          // Timeouts are 30 seconds to connect and 60 seconds for each read.
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setConnectTimeout(30000);
          conn.setReadTimeout(60000);
          conn.connect();
          // Any status other than 200 skips the download without an exception, so the page gets no
          // -1 progress, only onJingDownloadDone with an empty path.
          if (conn.getResponseCode() == 200) {
            int totalLen = conn.getContentLength(); // may be -1 if unknown
            File dir = new File(activity.getFilesDir(), "jing_audio");
            if (!dir.exists()) dir.mkdirs();
            // filename comes from the page; isInside rejects any name that resolves outside
            // jing_audio before a byte is written.
            File out = new File(dir, filename);
            if (!isInside(dir, out)) throw new java.io.IOException("invalid file name");
            is = conn.getInputStream();
            // partial is set before the stream opens, so the catch deletes the file at this path
            // on any later failure.
            partial = out;
            fos = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            long downloaded = 0;
            int lastPct = -1;
            while ((n = is.read(buf)) > 0) {
              fos.write(buf, 0, n);
              downloaded += n;
              if (totalLen > 0) {
                // Progress goes out only when the length is known and the whole percent changes,
                // so at most 101 callbacks are sent. Example: for 2,000,000 bytes, 8192 read gives
                // 0 and 20,000 read gives 1; downloaded is a long, so the multiplication does not
                // overflow.
                int pct = (int)(downloaded * 100 / totalLen);
                if (pct != lastPct) {
                  lastPct = pct;
                  jsCallback("onJingDownloadProgress('" + filename + "'," + pct + ")");
                }
              }
            }
            // A connection that ends before the announced length is a failed download.
            if (totalLen > 0 && downloaded < totalLen) throw new java.io.IOException("download incomplete");
            // Both streams are closed here only on success; the catch closes them on failure.
            fos.close(); is.close();
            // localPath stays empty unless this line is reached, which is how onJingDownloadDone
            // reports failure.
            localPath = out.getAbsolutePath();
          }
        } catch (Exception e) {
          // On failure the streams are closed and the partly written file is deleted, so that
          // getLocalAudioPath does not report it as a complete local copy.
          try { if (fos != null) fos.close(); } catch (Exception ignored) {}
          try { if (is != null) is.close(); } catch (Exception ignored) {}
          if (partial != null) partial.delete();
          // Signal failure with -1 progress
          jsCallback("onJingDownloadProgress('" + filename + "',-1)");
        }
        // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
        // doubled; a'b becomes a\'b and the path stays a valid single-quoted JavaScript string.
        final String escaped = localPath.replace("\\", "\\\\").replace("'", "\\'");
        // onJingDownloadDone is sent on every path, success or failure, after any -1 progress.
        jsCallback("onJingDownloadDone('" + filename + "','" + escaped + "')");
      }
    }).start();
  }

  @JavascriptInterface
  public String getLocalAudioPath(String filename) {
    try {
      // Only existence is checked: while downloadFile is still writing, the file already has its
      // final name, so its path is returned then too.
      File dir = new File(activity.getFilesDir(), "jing_audio");
      File f = new File(dir, filename);
      if (!isInside(dir, f)) return "";
      return f.exists() ? f.getAbsolutePath() : "";
    } catch (Exception e) { return ""; }
  }

  // ─── Backup file save ─────────────────────────────────────────────────────
  // Writes text to the public Downloads dir via the File API.
  // Returns the saved path or empty string on failure.
  @JavascriptInterface
  public String saveBackupFile(String filename, String content) {
    try {
      // The public Downloads directory is used directly; a name that resolves outside it returns
      // an empty string before anything is written.
      File dir = android.os.Environment.getExternalStoragePublicDirectory(
          android.os.Environment.DIRECTORY_DOWNLOADS);
      if (!dir.exists()) dir.mkdirs();
      File out = new File(dir, filename);
      if (!isInside(dir, out)) return "";
      // FileWriter replaces an existing file of the same name and uses the default charset, which
      // is UTF-8 on Android.
      java.io.FileWriter fw = new java.io.FileWriter(out);
      try { fw.write(content); } finally { fw.close(); }
      return out.getAbsolutePath();
    } catch (Exception e) {
      return "";
    }
  }

  // ─── Third-party app launch ───────────────────────────────────────────────

  @JavascriptInterface
  public boolean copyAndOpenApp(String sutraText, String appName) {
    try {
      // A clipboard failure is ignored so that the launch below is still tried.
      ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      cm.setPrimaryClip(ClipData.newPlainText("wuri", sutraText));
    } catch (Exception ignored) {}
    try {
      // appName is used as a package name; getLaunchIntentForPackage returns null when that
      // package is not installed or has no launcher activity, which gives false.
      Intent i = activity.getPackageManager().getLaunchIntentForPackage(appName);
      if (i != null) {
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        // true only after startActivity has returned without throwing.
        return true;
      }
    } catch (Exception ignored) {}
    return false;
  }

  // ─── Jing audio (service-backed) ──────────────────────────────────────────
  //
  // Playback commands are forwarded to JingAudioService via Intent.

  private void sendJingAction(String action, String url, String title, int pos) {
    try {
      // pos is always sent, as 0 for commands without a position; url and title are added only
      // when given.
      Intent i = new Intent(activity, JingAudioService.class);
      i.setAction(action);
      if (url   != null) i.putExtra("url",   url);
      if (title != null) i.putExtra("title", title);
      i.putExtra("pos", pos);
      // Starting playback needs a foreground service; other commands don't.
      if ("com.norvabex.wuribushangxiang.JING_PLAY".equals(action)) {
        // Play goes through startForegroundService; Android then requires the service to call
        // startForeground within a short time.
        activity.startForegroundService(i);
      } else {
        activity.startService(i);
      }
    } catch (Exception ignored) {}
  }

  @JavascriptInterface public void jingPlay(String url, String title, int startPos) {
    sendJingAction("com.norvabex.wuribushangxiang.JING_PLAY", url, title, startPos);
  }

  @JavascriptInterface public void jingPause() {
    sendJingAction("com.norvabex.wuribushangxiang.JING_PAUSE", null, null, 0);
  }

  @JavascriptInterface public void jingResume() {
    sendJingAction("com.norvabex.wuribushangxiang.JING_RESUME", null, null, 0);
  }

  @JavascriptInterface public void jingStop() {
    sendJingAction("com.norvabex.wuribushangxiang.JING_STOP", null, null, 0);
  }

  @JavascriptInterface public void jingSeekTo(int ms) {
    sendJingAction("com.norvabex.wuribushangxiang.JING_SEEK", null, null, ms);
  }

  @JavascriptInterface public boolean jingIsPlaying() {
    int s = JingAudioService.getState();
    // Only the playing and preparing states count as playing.
    return s == JingAudioService.ST_PLAYING || s == JingAudioService.ST_PREPARING;
  }

  @JavascriptInterface public int jingState() {
    // The raw state code from JingAudioService, for the page to compare with that class's
    // constants.
    return JingAudioService.getState();
  }

  @JavascriptInterface public int jingPosition() {
    // -1 stands for a failed read, as in jingDuration and medGetRemaining.
    try { return JingAudioService.getPosition(); } catch (Exception e) { return -1; }
  }

  @JavascriptInterface public int jingDuration() {
    try { return JingAudioService.getDuration(); } catch (Exception e) { return -1; }
  }

  // ─── Meditation audio (service-backed) ────────────────────────────────────

  private void sendMedAction(String action, String ambient, String intervalBell,
                              String endBell, int totalSec, int intervalSec,
                              float volume, String title) {
    try {
      // Every extra is written even when null or zero; pause, resume and stop pass nulls and
      // zeros, so only their action carries meaning.
      Intent i = new Intent(activity, MeditationAudioService.class);
      i.setAction(action);
      i.putExtra("ambient",          ambient);
      i.putExtra("intervalBell",     intervalBell);
      i.putExtra("endBell",          endBell);
      i.putExtra("totalSec",         totalSec);
      i.putExtra("intervalSec",      intervalSec);
      i.putExtra("volume",           volume);
      i.putExtra("title",            title);
      // Only MED_START goes through startForegroundService, as play does for the jing service.
      if ("com.norvabex.wuribushangxiang.MED_START".equals(action)) {
        activity.startForegroundService(i);
      } else {
        activity.startService(i);
      }
    } catch (Exception ignored) {}
  }

  @JavascriptInterface
  public void medStart(String ambient, String intervalBell, String endBell,
                        int totalSec, int intervalSec, float volume, String title) {
    // totalSec, intervalSec and volume are passed through unchanged; this class checks no ranges.
    sendMedAction("com.norvabex.wuribushangxiang.MED_START",
        ambient, intervalBell, endBell, totalSec, intervalSec, volume, title);
  }

  @JavascriptInterface public void medPause() {
    sendMedAction("com.norvabex.wuribushangxiang.MED_PAUSE", null, null, null, 0, 0, 0, null);
  }

  @JavascriptInterface public void medResume() {
    sendMedAction("com.norvabex.wuribushangxiang.MED_RESUME", null, null, null, 0, 0, 0, null);
  }

  @JavascriptInterface public void medStop() {
    sendMedAction("com.norvabex.wuribushangxiang.MED_STOP", null, null, null, 0, 0, 0, null);
  }

  /** Update live volume. */
  @JavascriptInterface public void medSetVolume(float volume) {
    try {
      // Sent directly rather than through sendMedAction, so only the volume extra travels with
      // MED_VOLUME.
      Intent i = new Intent(activity, MeditationAudioService.class);
      i.setAction("com.norvabex.wuribushangxiang.MED_VOLUME");
      i.putExtra("volume", volume);
      activity.startService(i);
    } catch (Exception ignored) {}
  }

  /** Returns remaining seconds, or -1 on error. */
  @JavascriptInterface public int medGetRemaining() {
    try {
      return MeditationAudioService.getRemainingSec();
    } catch (Exception e) { return -1; }
  }
}
