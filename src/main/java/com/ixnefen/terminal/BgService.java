/*
 * Keeps a foreground service alive that holds a long-lived server-sent-events stream to a relay
 * and turns each notify event into a system notification, a built-in spoken cue or a downloaded
 * speech clip. A worker thread runs loop, which reconnects with backoff; readSse splits the stream
 * into events; handleNotify applies the user's cfg_raw settings (text, sound, voice, smart mode,
 * quiet hours, mute) and then calls sysNotify and say. Two cursors live in the ixnefen
 * preferences: bg_last_id, sent as since on every reconnect, and bg_announced_id, the highest id
 * already shown or spoken. handleHello lowers both when the server's seq is behind them.
 * Allow/deny buttons restart this service with a pick intent, and a 30-second main-thread tick
 * silences or restores system volumes for mute and quiet hours.
 */
package com.ixnefen.terminal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 后台提醒前台服务：息屏/关 App 时也通过 SSE 推送收提醒、弹通知、播报（可在配置里关闭）。
 */
public class BgService extends Service {
  private static final String TAG = "IxnefenBg";
  private static final String DEFAULT_BASE = "https://push-hub.example"; // 默认中继地址（可被 ixnefen 偏好里的 base 覆盖）
  private static final String PREFS = "ixnefen";
  private static final String KEY_LAST = "bg_last_id";
  /**
   * Raised only forward in handleNotify and lowered in handleHello when the server reports a
   * smaller seq.
   */
  static final String KEY_ANNOUNCED = "bg_announced_id";   // 已通知/播报过的最大事件 id
  private static final String KEY_BASE = "base";
  private static final String CH_SVC = "progress_bg_v1";   // 常驻服务（低重要度）
  private static final String CH_DONE = "progress_done_v1";
  private static final String CH_PERM = "progress_perm_v1";
  private static final String CH_INPUT = "progress_input_v1";
  /**
   * One id is shared by startForeground and notifySvc, so a connection warning replaces the
   * ongoing service notification in place instead of adding a second one.
   */
  private static final int NOTIF_ID = 3248;

  /**
   * Set in handleNotify before speech is scheduled, so it is already true during the one-second
   * delay. It is cleared by the player completion listeners and by every failure path. It is
   * volatile because the worker, download and main threads all write it.
   */
  private static volatile boolean SAYING = false;   // 有声在播/将播时为 true
  static boolean isSpeaking() { return SAYING; }

  /**
   * True from onCreate until onDestroy.
   */
  private static volatile boolean RUNNING = false;  // 前台服务是否在跑
  public static boolean isRunning() { return RUNNING; }

  // 静态启停：cfg 打开才起；关闭就停。
  public static void startIfEnabled(Context ctx) {
    if (!enabled(ctx)) return;
    Intent i = new Intent(ctx, BgService.class);
    try {
      // From API 26 a background start must use startForegroundService, and the service must then
      // call startForeground; onCreate and onStartCommand both do.
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
    } catch (Throwable t) { Log.w(TAG, "启动后台提醒服务失败: " + t); }
  }
  public static void stop(Context ctx) {
    try { ctx.stopService(new Intent(ctx, BgService.class)); } catch (Throwable ignored) {}
  }
  /**
   * Returns false only when cfg_raw parses and holds bgn as false. An empty or unparsable config,
   * or a missing key, yields true. For example, {"bgn":false} gives false, while {"bgn":"x"} makes
   * getBoolean throw, which is caught and gives true.
   */
  public static boolean enabled(Context ctx) {
    try {
      String raw = ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("cfg_raw", "");
      if (raw == null || raw.isEmpty()) return true;  // 默认开启；没拉到配置前也先长驻着
      JSONObject j = new JSONObject(raw);
      return !j.has("bgn") || j.getBoolean("bgn");
    } catch (Throwable t) { return true; }
  }
  /**
   * Volatile so onDestroy on the main thread can disconnect the worker's open stream and unblock
   * its blocking read.
   */
  private volatile HttpURLConnection conn;
  private volatile boolean alive = true;
  private final Handler main = new Handler(Looper.getMainLooper());
  private Thread worker;
  /**
   * -1 means no cursor yet; loop then leaves out the since parameter.
   */
  private long lastId = -1;
  private String ua = "IxnefenShell/bg";
  // 最近一条通知的内容：播报失败时据此补一条出声通知
  private String nfSid = "", nfTitle = "", nfBody = "", nfSnd = "done", nfRid = "";
  private boolean nfText = false, nfSound = true, nfSilent = false;
  // 每 30 秒检查一次系统静音联动
  private final Runnable saTick = new Runnable() { public void run() { enforceSysAudio(BgService.this); main.postDelayed(this, 30000); } };

  @Override public void onCreate() {
    super.onCreate();
    RUNNING = true;
    // If the package lookup fails, the default agent string stays.
    try { ua = "IxnefenShell/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " bg"; } catch (Throwable ignored) {}
    // Restoring the cursor lets a recreated service resume with since set to the last event it
    // saw.
    lastId = getSharedPreferences(PREFS, MODE_PRIVATE).getLong(KEY_LAST, -1);
    // Channels must exist before startForeground on API 26+, because the service notification is
    // posted on CH_SVC.
    ensureChannels();
    startForeground(NOTIF_ID, serviceNotification());
    // 启动时在后台线程修剪一次合成语音缓存，不阻塞服务起跑
    try { new Thread(new Runnable() { public void run() { pruneSayCache(); } }).start(); } catch (Throwable ignored) {}
    Log.i(TAG, "onCreate ver=" + ua + " last=" + lastId);
  }
  @Override public int onStartCommand(Intent i, int flags, int startId) {
    // 通知栏「允许/拒绝」按钮可能在服务已停时冷起服务，先 startForeground 再回传
    startForeground(NOTIF_ID, serviceNotification());
    // The worker and the volume tick start before the enabled check. A start made through
    // startForegroundService has therefore called startForeground even when the service stops
    // right away.
    ensureWorker();
    main.removeCallbacks(saTick); main.post(saTick);  // 周期检查系统静音联动
    // START_NOT_STICKY keeps the system from recreating a service the user has switched off.
    if (!enabled(this)) { stopSelf(); return START_NOT_STICKY; }
    // The extras come from pickIntent. Posting runs on its own thread because network calls cannot
    // run on the main thread.
    if (i != null && i.getBooleanExtra("pick", false)) {
      final String sid = i.getStringExtra("sid") == null ? "" : i.getStringExtra("sid");
      final String action = i.getStringExtra("action") == null ? "" : i.getStringExtra("action");
      final String rid = i.getStringExtra("rid") == null ? "" : i.getStringExtra("rid");
      if (sid.length() > 0) new Thread(new Runnable() { public void run() { pick(sid, action, rid); } }, "cb-pick").start();
    }
    // START_STICKY asks the system to recreate the service after it is killed; the intent may then
    // be null, which the check above allows.
    return START_STICKY;
  }

  // 通知栏「允许/拒绝」按钮：把选择 POST 回中继，并用通知回显结果（在后台线程跑）
  private void pick(final String sid, String action, String rid) {
    final String base = baseUrl();
    if (base == null || base.length() == 0) return;
    final String url = base + "/api/ext_dlg_pick";
    HttpURLConnection uc = null;
    try {
      uc = (HttpURLConnection) new URL(url).openConnection();
      uc.setConnectTimeout(12000); uc.setReadTimeout(25000); uc.setRequestMethod("POST"); uc.setDoOutput(true);
      uc.setRequestProperty("Content-Type", "application/json"); uc.setRequestProperty("User-Agent", ua);
      String ck = cookieFor(url); if (ck != null && ck.length() > 0) uc.setRequestProperty("Cookie", ck);
      // cid is built from rid and action, so rid "r7" with deny gives "nb-r7-deny", and repeating
      // the same tap sends the same cid.
      JSONObject body = new JSONObject(); body.put("sid", sid); body.put("action", action); body.put("rid", rid); body.put("cid", "nb-" + rid + "-" + action);
      byte[] data = body.toString().getBytes("UTF-8");
      uc.setFixedLengthStreamingMode(data.length); uc.getOutputStream().write(data);
      int code = uc.getResponseCode();
      // Error bodies are read too, so the server's error field can be shown to the user.
      InputStream s = code >= 400 ? uc.getErrorStream() : uc.getInputStream();
      StringBuilder sb = new StringBuilder(); if (s != null) { BufferedReader r = new BufferedReader(new InputStreamReader(s, "UTF-8")); String ln; while ((ln = r.readLine()) != null) sb.append(ln); }
      // A body that is not JSON throws here and is reported through the catch below as a
      // connection failure.
      JSONObject j = new JSONObject(sb.toString());
      boolean ok = j.optBoolean("ok", false);
      resultNotify(sid, ok, action, j.optString("error", ""));  // 结果回显：成功/失败都给提示
      Log.i(TAG, "pick sid=" + sid + " " + action + " ok=" + ok + " " + j.optString("reason", ""));
    } catch (Throwable t) {
      resultNotify(sid, false, action, "没连上电脑（网络/通道断了）");
      Log.w(TAG, "pick failed: " + t);
    } finally { if (uc != null) try { uc.disconnect(); } catch (Throwable ig) {} }
  }

  // 允许/拒绝的结果回显：告诉用户电脑收到了没有
  private void resultNotify(String sid, boolean ok, String action, String errReason) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      // Any action other than "allow" is worded as a denial.
      String verb = "allow".equals(action) ? "允许" : "拒绝";
      String title = ok ? ("已" + verb) : ("没能" + verb + "，点开处理");
      String body = ok ? "电脑已收到决定" : (errReason.length() > 0 ? errReason : "请打开 App 处理");
      Intent oi = new Intent(this, MainActivity.class); oi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); oi.putExtra("sid", sid);
      // Uses the same request code as sysNotify's content intent for this sid, so
      // FLAG_UPDATE_CURRENT reuses that PendingIntent.
      PendingIntent pi = PendingIntent.getActivity(this, sid.hashCode(), oi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // The quiet channel shows the result without sound or vibration.
      Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH_QUIET) : new Notification.Builder(this);
      b.setSmallIcon(R.drawable.ic_stat_ixnefen).setContentTitle(title).setContentText(body).setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentIntent(pi);
      // Same id that sysNotify uses for the sid, so the result replaces the original alert and its
      // buttons.
      nm.notify(("cb_" + sid).hashCode(), b.build());  // 同 sid 原地更新通知条
    } catch (Throwable t) { Log.w(TAG, "resultNotify failed: " + t); }
  }

  @Override public void onDestroy() {
    // alive is cleared first so loop and readSse exit rather than reconnect; the disconnect then
    // unblocks a pending readLine.
    alive = false; RUNNING = false;
    try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
    if (worker != null) worker.interrupt();
    main.removeCallbacks(saTick);
    releaseCue();
    Log.i(TAG, "onDestroy"); super.onDestroy();
  }
  @Override public IBinder onBind(Intent i) { return null; }

  private void ensureWorker() {
    // Only one worker runs at a time; a new one starts only when none exists or the old one has
    // ended.
    if (worker != null && worker.isAlive()) return;
    worker = new Thread(new Runnable() { public void run() { loop(); } }, "cb-bg-push");
    // A daemon thread does not keep the process alive on its own.
    worker.setDaemon(true);
    worker.start();
  }

  // 长连接：连上就一直读，断了按退避重连
  private void loop() {
    // backoff is in seconds and doubles up to 60, giving waits of 2, 4, 8, 16, 32, 60, 60. fails
    // counts attempts in a row that failed or held under 15 s.
    long backoff = 2; int fails = 0;
    while (alive) {
      long t0 = System.currentTimeMillis();
      try {
        // 每轮先对齐磁盘上的 bg_seen_id：只往前推游标，不回退
        long bgSeen = getSharedPreferences(PREFS, MODE_PRIVATE).getLong("bg_seen_id", 0);
        if (bgSeen > lastId) { lastId = bgSeen; saveLast(); }
        String base = baseUrl();
        if (base == null || base.length() == 0) { sleep(15000); continue; }
        // For example, lastId 42 adds "?since=42", while -1 asks without a cursor.
        String url = base + "/api/bg_push" + (lastId >= 0 ? ("?since=" + lastId) : "");
        String ck = cookieFor(base + "/api/bg_push");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        conn = c;
        // A stream that stays silent longer than 75 s throws a timeout, which is treated like any
        // disconnect.
        c.setConnectTimeout(12000); c.setReadTimeout(75000);
        c.setRequestProperty("Accept", "text/event-stream"); c.setRequestProperty("User-Agent", ua);
        c.setRequestProperty("Cache-Control", "no-store");
        if (ck != null && ck.length() > 0) c.setRequestProperty("Cookie", ck);
        int code = c.getResponseCode();
        if (code != 200) {
          // 非 200 不进读循环：计一次失败，按退避等待后重连
          Log.i(TAG, "bg_push HTTP " + code + " cookie=" + (ck == null ? 0 : ck.length()));
          c.disconnect();
          fails++;
          // Comparing with exactly 5 posts the warning once per streak rather than on every later
          // failure.
          if (fails == 5) notifySvc("通知通道断开（HTTP " + code + "），点开修复");
          // This path does its own wait and then continues, so it skips the held-time check below,
          // and fails is not reset here.
          sleep(Math.min(60000, backoff * 1000)); backoff = Math.min(60, backoff * 2);
          continue;
        }
        // A 200 resets the backoff, so a stream that drops later starts again from a 2 s wait.
        backoff = 2;
        readSse(c);  // 流结束/断开后同样落到下方重连
      } catch (Throwable t) {
        if (alive) Log.i(TAG, "bg_push 断开: " + t);
        fails++;
        if (fails == 5) notifySvc("通知通道断开，点开修复");
      } finally {
        // Runs on every path, including after an exception inside readSse. A connection already
        // closed after a non-200 is disconnected again harmlessly.
        try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        conn = null;
      }
      long held = System.currentTimeMillis() - t0;
      if (!alive) break;
      // For example, a stream held for 20 s resets fails, and if the warning had been shown,
      // notifySvc(null) restores the default text.
      if (held > 15000) {  // 连上超过 15s 算稳定：清零失败计数，必要时撤掉断开告警
        if (fails >= 5) notifySvc(null);
        fails = 0;
      }
      // 连了超过 60s 的断开只稍等就重连；否则按退避等待并翻倍
      if (held > 60000) { sleep(500); }
      else { sleep(Math.min(60000, backoff * 1000)); backoff = Math.min(60, backoff * 2); }
    }
  }

  /**
   * Follows SSE framing: event and data lines accumulate until a blank line dispatches them.
   * Several data lines are joined without separators after trimming. Events other than notify and
   * hello are discarded, and comment lines are skipped. It returns at end of stream, and read
   * errors propagate to loop.
   */
  private void readSse(HttpURLConnection c) throws Exception {
    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
    String line, ev = "";
    StringBuilder data = new StringBuilder();
    while (alive && (line = br.readLine()) != null) {
      if (line.length() == 0) {
        if ("notify".equals(ev)) handleNotify(data.toString());
        else if ("hello".equals(ev)) handleHello(data.toString());
        // Cleared after each blank line, so a new event never inherits a previous event's name or
        // data.
        ev = ""; data.setLength(0);
      } else if (line.startsWith(":")) {
        // SSE 注释行，忽略
      } else if (line.startsWith("event:")) ev = line.substring(6).trim();
      else if (line.startsWith("data:")) data.append(line.substring(5).trim());
    }
  }

  // 连接问候：服务端 seq 比本地游标/已告知水位小时，把它们回调到 seq
  private void handleHello(String data) {
    try {
      JSONObject j = new JSONObject(data);
      long since = j.optLong("seq", -1);
      if (since >= 0 && lastId > since) { lastId = since; saveLast(); }
      if (since >= 0) { SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE); if (sp.getLong(KEY_ANNOUNCED, -1) > since) sp.edit().putLong(KEY_ANNOUNCED, since).apply(); }
    } catch (Throwable ignored) {}
  }

  private void handleNotify(String data) {
    JSONObject j;
    try { j = new JSONObject(data); } catch (Throwable t) { return; }
    long id = j.optLong("id", -1);
    // The cursor only moves forward, but an event with an id at or below it is still handled;
    // nothing here skips it.
    if (id >= 0 && id > lastId) { lastId = id; saveLast(); }
    String sid = j.optString("sid", "");
    // An event without sid is dropped after the cursor has moved past it, so it is not requested
    // again.
    if (sid.length() == 0) return;
    // 旧补发不出声：ts 为事件时刻（秒），超过 180s 的直接丢弃；ts=0 无时钟，照常处理
    if (j.optLong("ts", 0) > 0) {
      // For example, a ts 200 s in the past gives ageSec 200, which exceeds 180, so the event is
      // dropped with no notification and no change to the announced mark.
      long ageSec = System.currentTimeMillis() / 1000 - j.optLong("ts", 0);
      if (ageSec > 180) {
        Log.i(TAG, "旧补发不出声 id=" + id + " age=" + ageSec);
        return;
      }
    }
    SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // ntext 关→不弹通知；nsound 关→不响不震；nvoice 关→不播报；免打扰时段或 mute→既不响也不播报
    boolean ntext = true, nsound = true, nvoice = true, smart = true; boolean dnd = false;
    // Each flag defaults to true when its key is missing, and a parse failure keeps all defaults.
    // Quiet hours or mute turn off voice and sound but leave the text notification on.
    try { String rawc = sp.getString("cfg_raw", ""); if (rawc != null && rawc.length()>0) { JSONObject cj = new JSONObject(rawc); ntext = !cj.has("ntext") || cj.getBoolean("ntext"); nsound = !cj.has("nsound") || cj.getBoolean("nsound"); nvoice = !cj.has("nvoice") || cj.getBoolean("nvoice"); smart = !cj.has("smart") || cj.getBoolean("smart"); dnd = inDnd(cj); if (dnd || cj.optBoolean("mute", false)) { nvoice = false; nsound = false; } } } catch (Throwable ignored){}
    String kind = j.optString("kind", "done");
    // With no sound key, the sound type equals the kind.
    String title = j.optString("title", ""), body = j.optString("text", ""); String snd = j.optString("sound", kind);
    // 关智能档时改用 kind_rule/sound_rule（服务端没给就保持原值）
    if (!smart) { kind = j.optString("kind_rule", "").length() > 0 ? j.optString("kind_rule", "") : kind; snd = j.optString("sound_rule", "").length() > 0 ? j.optString("sound_rule", "") : snd; }
    // say is null when the key is absent, which plays a built-in cue. When it is present but
    // blank, say treats it as a failure.
    String about = j.optString("about", ""); String say = j.has("say") ? j.optString("say", "") : null;
    // Speech needs the server's voice flag as well as nvoice and smart, so turning smart mode off
    // disables speaking entirely.
    boolean speak = nvoice && smart && j.optBoolean("voice", false);
    String lbl = label(kind);
    // 用户正在 App 里看这个会话 → 通知静默
    boolean focused = MainActivity.VISIBLE && sid.equals(MainActivity.VIEW_SID);
    // 通知或播报了就推进已告知水位
    if ((ntext || speak) && id > sp.getLong(KEY_ANNOUNCED, -1)) sp.edit().putLong(KEY_ANNOUNCED, id).apply();
    nfSid = sid; nfTitle = title; nfBody = body; nfSnd = snd; nfText = ntext; nfSound = nsound;
    // Silent when sound is off or the user is looking at this very session.
    nfSilent = !nsound || focused;
    nfRid = j.optString("rid", "");
    // For example, kind "perm" with title "deploy" gives "🔔 需要确认 · deploy".
    if (ntext) sysNotify(sid, "🔔 " + lbl + (title.length() > 0 ? " · " + title : ""), body, snd, nfSilent, nfRid);
    if (speak) {  // 出声的话先让通知音响完，延后 1 秒再播报
      // curSid identifies the session in the MainActivity speech callbacks.
      curSid = sid;
      SAYING = true;
      final String kind2 = kind;
      // The delay is only used when a notification sound plays, so speech follows it instead of
      // overlapping.
      final long delay = nsound ? 1000 : 0;
      if (delay == 0L) say(kind2, about, say);
      else main.postDelayed(new Runnable(){ public void run(){ say(kind2, about, say); } }, delay);
    }
    Log.i(TAG, "后台提醒 id=" + id + " kind=" + kind + " text=" + ntext + " voice=" + speak + (dnd ? " dnd=1" : "") + (nsound ? "" : " sound=0"));
  }

  // 免打扰时段：dnd 为总开关；dndF 起（默认 22:00）、dndT 止（默认 08:00）；支持跨午夜，起止相同视为无效。
  private static int hhmm(String v) {  // 「08:00」→480；非法→-1
    if (v == null) return -1;
    v = v.trim(); int c = v.indexOf(':'); if (c <= 0) return -1;
    try { int h = Integer.parseInt(v.substring(0, c).trim()), m = Integer.parseInt(v.substring(c + 1).trim()); if (h < 0 || h > 23 || m < 0 || m > 59) return -1; return h * 60 + m; } catch (Throwable t) { return -1; }
  }
  // 把一个 0-100 百分比应用到某个音频流；为 0 时再补一次静音
  private static void setVolPct(AudioManager am, int stream, double pct) {
    // For example, a stream max of 15 at 60% gives round(9.0), which is 9. At 0%, a stream that
    // still reports a volume above zero is muted explicitly.
    try { int max = am.getStreamMaxVolume(stream); if (max <= 0) return; am.setStreamVolume(stream, (int) Math.round(pct / 100.0 * max), AudioManager.FLAG_ALLOW_RINGER_MODES); if (pct <= 0 && am.getStreamVolume(stream) > 0) am.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0); } catch (Throwable ignored) {}
  }
  // 安全读 cfg 的 0-100 音量值：越界/缺失用默认
  private static double cfgPct(JSONObject cj, String key, double def) { if (cj == null) return def; try { double v = cj.optDouble(key, def); return (v < 0 || v > 100) ? def : v; } catch (Throwable t) { return def; } }

  // 系统静音联动：mute 或免打扰时段内把铃声/通知/闹钟/媒体音量归零并切静音模式；离开时按配置复原。
  // 只在状态翻转时动作（SA_WE 记录当前是否由本 App 静音）。
  private static final String SA_WE = "sysaudio_we_silent";
  public static void enforceSysAudio(Context ctx) {
    try {
      AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE); if (am == null) return;
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSONObject cj = null; try { String raw = sp.getString("cfg_raw", ""); if (raw != null && raw.length() > 0) cj = new JSONObject(raw); } catch (Throwable ig) {}
      // With no parsable config the target is not silent, so a leftover silence is restored.
      boolean shouldSilent = (cj != null && (cj.optBoolean("mute", false) || inDnd(cj)));
      // Acting only on transitions means manual volume changes inside or outside a quiet window
      // are not overwritten every 30 s.
      if (shouldSilent == sp.getBoolean(SA_WE, false)) return;  // 状态没变 → no-op
      if (shouldSilent) {
        // The media stream is included, which also carries this service's speech playback; speech
        // is already off while mute or quiet hours apply.
        int[] muteStreams = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC};
        for (int s : muteStreams) setVolPct(am, s, 0);
        try { am.setRingerMode(AudioManager.RINGER_MODE_SILENT); } catch (SecurityException ig) {}  // 没有免打扰权限时切不了模式；音量已归零，状态照记，离开时才能复原
        sp.edit().putBoolean(SA_WE, true).apply();
        Log.i(TAG, "系统静音：提醒音/媒体音量归零 + 铃声模式静音");
      } else {
        restoreSysAudio(ctx);
      }
    } catch (Throwable t) { Log.w(TAG, "enforceSysAudio: " + t); }
  }

  // 复原：铃声模式恢复正常，按 cfg 的 alertVol（默认 60）/ speechVol（默认 90）还原音量
  public static void restoreSysAudio(Context ctx) {
    try {
      AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE); if (am == null) return;
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSONObject cj = null; try { String raw = sp.getString("cfg_raw", ""); if (raw != null && raw.length() > 0) cj = new JSONObject(raw); } catch (Throwable ig) {}
      try { am.setRingerMode(AudioManager.RINGER_MODE_NORMAL); } catch (SecurityException ig) {}  // 没有免打扰权限切不出静音，音量照样还原
      // Values outside 0 to 100 fall back to the defaults, so alertVol 150 restores alerts at 60%.
      double alert = cfgPct(cj, "alertVol", 60), speech = cfgPct(cj, "speechVol", 90);
      setVolPct(am, AudioManager.STREAM_RING, alert);
      setVolPct(am, AudioManager.STREAM_NOTIFICATION, alert);
      setVolPct(am, AudioManager.STREAM_ALARM, alert);
      setVolPct(am, AudioManager.STREAM_MUSIC, speech);
      sp.edit().putBoolean(SA_WE, false).apply();
      Log.i(TAG, "系统恢复：按 App 刻度还原音量（提醒 " + (int) alert + "% 媒体 " + (int) speech + "%）");
    } catch (Throwable t) { Log.w(TAG, "restoreSysAudio: " + t); }
  }
  /**
   * For example, from 22:00 (1320) to 08:00 (480) wraps midnight: 23:30 (1410) and 07:59 (479) are
   * inside, 08:00 is not. Unparsable or equal times disable quiet hours.
   */
  private static boolean inDnd(JSONObject cj) {
    try {
      if (cj == null || !cj.optBoolean("dnd", false)) return false;
      int from = hhmm(cj.optString("dndF", "22:00")), to = hhmm(cj.optString("dndT", "08:00"));
      if (from < 0 || to < 0 || from == to) return false;
      Calendar c = Calendar.getInstance();
      int n = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
      return (from < to) ? (n >= from && n < to) : (n >= from || n < to);  // 正常段 / 跨午夜段
    } catch (Throwable t) { return false; }
  }

  // 持久化事件游标
  private void saveLast() {
    // apply writes asynchronously, so the worker thread does not block on disk.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong(KEY_LAST, lastId).apply();
  }

  // 提醒类别 → 通知标题用语
  private static String label(String k) {
    // Any unknown kind, including "done", gets the task-finished label.
    if ("perm".equals(k)) return "需要确认";
    if ("ask".equals(k)) return "等待回复";
    if ("input".equals(k)) return "等你输入";
    if ("limit".equals(k)) return "额度提醒";
    if ("stuck".equals(k)) return "可能卡住";
    return "任务完成";
  }

  // 旧域名就地改写为当前域名
  private static String fixBase(String b) { return (b == null) ? null : b.replace("legacy-host.example", "push-hub.example"); }

  // 中继根地址：优先 base，其次从 url 取协议://主机[:端口]，都不行用默认
  private String baseUrl() {
    // Precedence is the base preference, then the scheme, host and port taken from the url
    // preference, then DEFAULT_BASE. An empty or malformed url throws and selects the default.
    SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
    String base = sp.getString(KEY_BASE, "");
    if (base != null && base.length() > 0) return fixBase(base);
    String url = sp.getString("url", "");
    // getPort returns -1 when the url has no explicit port, so no port suffix is added.
    try { URL u = new URL(url); int p = u.getPort(); return fixBase(u.getProtocol() + "://" + u.getHost() + (p > 0 ? (":" + p) : "")); }
    catch (Throwable t) { return DEFAULT_BASE; }
  }

  // CookieManager 在主线程读：投递到主线程，经 latch 同步回来，最多等 5 秒
  private String cookieFor(String url) {
    // Must be called off the main thread: there it would block the very task it posts and return
    // null after 5 s. On timeout or interruption the request goes out without a cookie.
    final String[] out = new String[1];
    final CountDownLatch latch = new CountDownLatch(1);
    main.post(new Runnable() { public void run() {
      try { out[0] = CookieManager.getInstance().getCookie(url); } catch (Throwable ignored) {}
      latch.countDown();
    }});
    try { latch.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
    return out[0];
  }

  private Notification serviceNotification() { return serviceNotification(null); }
  // 常驻通知：reason 为 null 时显示默认文案，否则显示告警文案
  private Notification serviceNotification(String reason) {
    Intent oi = new Intent(this, MainActivity.class); oi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT makes every build share one PendingIntent that opens
    // the app.
    PendingIntent pi = PendingIntent.getActivity(this, 0, oi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(this, CH_SVC) : new Notification.Builder(this);
    b.setSmallIcon(R.drawable.ic_stat_ixnefen)
     .setContentTitle("Ixnefen")
     .setContentText(reason == null ? "后台提醒运行中（息屏也能收到）" : reason)
     .setOngoing(true).setContentIntent(pi);
    return b.build();
  }
  private void notifySvc(String reason) {
    // Passing null restores the default running text in the same foreground notification.
    try { NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); if (nm != null) nm.notify(NOTIF_ID, serviceNotification(reason)); } catch (Throwable ignored) {}
  }
  // 允许/拒绝按钮的 PendingIntent：交给本服务的 onStartCommand → pick
  private PendingIntent pickIntent(String sid, String action, String rid, int reqCode) {
    Intent i = new Intent(this, BgService.class); i.putExtra("pick", true);
    i.putExtra("sid", sid); i.putExtra("action", action); i.putExtra("rid", rid);
    // PendingIntent matching ignores extras, so allow and deny need different request codes to
    // stay distinct. For a sid hash h they use 2h+1 and 2h+2.
    return PendingIntent.getService(this, reqCode, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void sysNotify(String sid, String title, String body, String snd, boolean silent, String rid) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      // 按声音类型选频道；静默时走静默频道
      String ch = CH_DONE;
      // "alert" maps to the confirmation channel, "ping" to the input channel, and any other value
      // to the done channel.
      if ("alert".equals(snd)) ch = CH_PERM; else if ("ping".equals(snd)) ch = CH_INPUT;
      // The quiet channel carries no sound or vibration.
      if (silent) ch = CH_QUIET;  // 静默：只留通知，不响不震
      Intent oi = new Intent(this, MainActivity.class); oi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); oi.putExtra("sid", sid);  // 点开通知 = 回前台并定位到该会话
      PendingIntent pi = PendingIntent.getActivity(this, sid.hashCode(), oi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // A blank title falls back to the app name, and a null body becomes empty.
      String ti = (title != null && title.length() > 0) ? title : "Ixnefen"; String bd = (body != null) ? body : "";
      Notification.Builder b = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(this, ch) : new Notification.Builder(this);
      b.setSmallIcon(R.drawable.ic_stat_ixnefen).setContentTitle(ti).setContentText(bd)
       .setStyle(new Notification.BigTextStyle().bigText(bd))
       .setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentIntent(pi);
      // Only events carrying a request id get the allow/deny buttons.
      if (rid != null && rid.length() > 0) {
        // 带 rid 的提醒加「允许/拒绝」按钮，经 pick 回传
        b.addAction(0, "允许", pickIntent(sid, "allow", rid, sid.hashCode() * 2 + 1));
        b.addAction(0, "拒绝", pickIntent(sid, "deny", rid, sid.hashCode() * 2 + 2));
      }
      // From API 26 sound and vibration come from the channel, so this only matters on older
      // versions.
      if (silent && Build.VERSION.SDK_INT < 26) { b.setSound(null); b.setVibrate(null); }  // <O 兜底（26+靠静默频道）
      // One notification per session: a newer event for the same sid replaces the older one.
      nm.notify(("cb_" + sid).hashCode(), b.build());  // 每个 sid 独立一条
    } catch (Throwable t) { Log.w(TAG, "notify failed: " + t); }
  }

  /**
   * Creating a channel that already exists keeps the sound and vibration settings the user gave
   * it, so changes here only reach new installs or new channel ids.
   */
  private void ensureChannels() {
    if (Build.VERSION.SDK_INT < 26) return;
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      mkChannel(nm, CH_DONE, "任务完成", RingtoneManager.TYPE_NOTIFICATION, new long[]{0,180});
      mkChannel(nm, CH_PERM, "需要确认", RingtoneManager.TYPE_ALARM, new long[]{0,300,150,300});
      mkChannel(nm, CH_INPUT, "等待回复", RingtoneManager.TYPE_NOTIFICATION, new long[]{0,120,100,120});
      // Default importance still shows the notification, while the channel carries no sound or
      // vibration.
      NotificationChannel q = new NotificationChannel(CH_QUIET, "静默提醒", NotificationManager.IMPORTANCE_DEFAULT);
      q.setDescription("正在看的会话，只留通知不出声");
      q.setSound(null, null); q.enableVibration(false);
      nm.createNotificationChannel(q);
      // Low importance keeps the ongoing service notification from making noise.
      NotificationChannel s = new NotificationChannel(CH_SVC, "后台提醒服务", NotificationManager.IMPORTANCE_LOW);
      s.setDescription("保持息屏时也能收到提醒；关掉开关即停");
      s.setSound(null, null); s.enableVibration(false);
      nm.createNotificationChannel(s);
    } catch (Throwable ignored) {}
  }

  // 有声频道：一律高重要度，ringtoneType 决定用哪种系统默认铃声
  private void mkChannel(NotificationManager nm, String id, String name, int ringtoneType, long[] vib) {
    NotificationChannel c = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    c.setDescription("Ixnefen 任务提醒");
    c.enableVibration(true);
    c.setVibrationPattern(vib);
    try {
      Uri u = RingtoneManager.getDefaultUri(ringtoneType);
      // getDefaultUri can return null, for example when no default tone exists; the channel is
      // then created without a sound.
      if (u != null) c.setSound(u, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    } catch (Throwable ignored) {}
    nm.createNotificationChannel(c);
  }

  // ==== 播报 ====
  private void say(String kind, String about, String say) {
    // 无 say → 播内置提示音；say 非空 → 取服务端合成的语音播放；say 为空 → 按失败处理
    if (say == null) { playCue(kind); return; }
    // Trimmed first, so a value made only of spaces counts as empty.
    String ts = say.trim();
    if (ts.length() > 0) { playRemoteSay(ts, kind, about); return; }
    Log.i(TAG, "这条不念了（开发机没合成出音频）: kind=" + kind);
    sayFailed(kind); SAYING=false;
  }
  // 播报没放出来：原通知若是静默的，补一条出声通知，并告诉 MainActivity
  private void sayFailed(String kind) {
    // Re-posts only when a text notification was shown, sound is enabled and the original was
    // silent, which with sound on means the user was viewing that session. Clearing nfSilent
    // prevents a second re-post for the same event.
    Log.w(TAG, "播报没放出来，补一声提示音: kind=" + kind);
    if (nfText && nfSound && nfSilent) {
      nfSilent = false;
      sysNotify(nfSid, "🔔 " + label(kind) + (nfTitle.length() > 0 ? " · " + nfTitle : ""), nfBody, nfSnd, false, nfRid);
    }
    MainActivity.notifySayFail(curSid, kind);
  }

  // ---- 合成语音缓存：最多留 40 条，超过 3 天的清掉（正在播的除外）
  private static final int SAY_MAX = 40; private static final long SAY_TTL_MS = 3L*24*3600*1000;
  /**
   * Set by the download thread and read by prune threads, so it is volatile.
   */
  private volatile File sayPlaying;
  private void pruneSayCache(){
    // Only files named say_*.bin are considered, so the cue_ files for built-in sounds are never
    // pruned.
    try{ File[] fs = getCacheDir().listFiles(); if(fs==null) return; long now=System.currentTimeMillis(); ArrayList<File> keep=new ArrayList<File>();
      for(File f: fs){ String n=f.getName(); if(!n.startsWith("say_")||!n.endsWith(".bin")) continue;
        File sp=sayPlaying; if(sp!=null && sp.getAbsolutePath().equals(f.getAbsolutePath())) continue; // 正在播的不动
        if(now-f.lastModified() > SAY_TTL_MS){ try{f.delete();}catch(Throwable ig){} continue; }      // 过期清
        keep.add(f); }
      if(keep.size() <= SAY_MAX) return;
      // Sorted newest first, so with 45 surviving files the 5 oldest, at index 40 and above, are
      // deleted.
      Collections.sort(keep, new Comparator<File>(){ public int compare(File a,File b){ return Long.valueOf(b.lastModified()).compareTo(a.lastModified()); } }); // 新的在前
      for(int i=SAY_MAX;i<keep.size();i++){ try{ keep.get(i).delete(); }catch(Throwable ig){} } // 超量清最旧
    }catch(Throwable ig){}
  }
  // 服务端合成语音：按 path 散列缓存到本地，没缓存（或过小）就下载，最多试两次，全败则补提示并收尾
  private void playRemoteSay(final String path, final String kind, final String about) {
    // A relative path is appended to the relay base; an absolute one is used as is.
    final String url = path.startsWith("http") ? path : (baseUrl() + path);
    new Thread(new Runnable(){ public void run(){
      // The name comes from the hash of the path, so repeating a path reuses the cached clip.
      File f=new File(getCacheDir(), "say_"+Integer.toHexString(path.hashCode())+".bin"); int maxRetry=2;
      for(int t=1;t<=maxRetry;t++){
        try{
          // A file under 500 bytes is treated as missing and downloaded again.
          if(!f.exists() || f.length()<500){
            HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(6000); c.setReadTimeout(10000); c.setRequestProperty("User-Agent", ua); String ck=cookieFor(url); if(ck!=null&&ck.length()>0) c.setRequestProperty("Cookie", ck);
            int code=c.getResponseCode(); if(code!=200){ c.disconnect(); throw new IOException("http "+code); }
            InputStream is=c.getInputStream(); FileOutputStream fos=new FileOutputStream(f);
            try{ byte[] b=new byte[8192]; int n; while((n=is.read(b))>0) fos.write(b,0,n); }finally{ try{fos.close();}catch(Throwable ig){} try{is.close();}catch(Throwable ig){} }
            if(f.length() < 500){ throw new IOException("empty"); }
          }
          try{ f.setLastModified(System.currentTimeMillis()); }catch(Throwable ig){} // 标记最近使用，配合 TTL 清理
          // playFile returns once playback has started, so the prune runs while the clip plays and
          // skips it through sayPlaying.
          sayPlaying=f; playFile(f, kind); pruneSayCache(); return;
        }catch(Throwable e){
          Log.w(TAG, "取合成语音失败("+t+"/"+maxRetry+"): "+e);
          try{ f.delete(); }catch(Throwable ig){} // 下载中途断了的半截文件不留作缓存
          // The pause happens only between attempts, not after the last one.
          if(t<maxRetry){ try{ Thread.sleep(1500); }catch(InterruptedException ie){} }
        }
      }
      Log.w(TAG, "这条不念了（音频取不到）: kind="+kind+" about="+about);
      sayFailed(kind); SAYING=false; MainActivity.notifySayDone(curSid);
    }}).start();
  }
  /**
   * Synchronized with playCue and releaseCue, so only one player is held in cueMp; releasing the
   * previous one stops its sound.
   */
  private synchronized void playFile(File f, String kind){
    try { releaseCue(); final MediaPlayer mp=new MediaPlayer(); mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); mp.setDataSource(f.getAbsolutePath());
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){ public void onCompletion(MediaPlayer m){ try{m.release();}catch(Throwable ig){} if(cueMp==m) cueMp=null; sayPlaying=null; SAYING=false; MainActivity.notifySayDone(curSid); } });
      // prepare runs synchronously on the calling download thread, and cueMp is set only after it
      // succeeds.
      mp.prepare(); cueMp=mp; mp.start();
    } catch (Throwable t) { sayPlaying=null; Log.w(TAG, "放合成语音失败: " + t); sayFailed(kind); SAYING=false; MainActivity.notifySayDone(curSid); }
  }

  // ---- 内置提示音：把 assets/tts/<kind> 解到缓存再播；未知 kind 按 done 处理
  private MediaPlayer cueMp;
  private static final String CH_QUIET="progress_quiet_v1"; // 静默频道
  private synchronized void playCue(String kind){
    // Kinds outside this list, including null, fall back to "done"; "test" is accepted as its own
    // cue.
    try { String k=kind==null?"":kind.trim(); if(!(k.equals("done")||k.equals("perm")||k.equals("ask")||k.equals("input")||k.equals("limit")||k.equals("stuck")||k.equals("test"))) k="done";
      // The asset is extracted once per kind and reused from the cache afterwards.
      releaseCue(); File f=new File(getCacheDir(), "cue_"+k+".wav");
      // 缓存里没有（或过小）时从 assets 解出来
      if(!f.exists() || f.length()<1000){ InputStream is=getAssets().open("tts/"+k); FileOutputStream fos=new FileOutputStream(f); try{ byte[] b=new byte[8192]; int n; while((n=is.read(b))>0) fos.write(b,0,n); }finally{ try{fos.close();}catch(Throwable ig){} try{is.close();}catch(Throwable ig){} } }
      final MediaPlayer mp=new MediaPlayer(); mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); mp.setDataSource(f.getAbsolutePath());
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){ public void onCompletion(MediaPlayer m){ try{m.release();}catch(Throwable ig){} if(cueMp==m) cueMp=null; SAYING=false; MainActivity.notifySayDone(curSid); } });
      mp.prepare(); cueMp=mp; mp.start();
    } catch (Throwable t) { Log.w(TAG, "播报语音失败: " + t); SAYING=false; MainActivity.notifySayDone(curSid); }
  }
  /**
   * Set in handleNotify just before speech starts and read by every completion and failure
   * callback.
   */
  private volatile String curSid="";
  private synchronized void releaseCue(){ if(cueMp!=null){ try{cueMp.release();}catch(Throwable ig){} cueMp=null; } }

  /**
   * Swallows interruption, so onDestroy's interrupt only cuts a wait short and loop then stops on
   * its alive check.
   */
  private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) {} }
}
