package com.ixnefen.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric 上的「手机」：替系统把 App 要起/停的服务交给 BgService，主线程时钟跟着真实时间走。 */
class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  ServiceController<BgService> svc;
  ActivityController<MainActivity> screen;
  private int startId;
  private long last = System.currentTimeMillis();

  Phone(String base, String cfg) {
    MainActivity.VISIBLE = false; MainActivity.VIEW_SID = "";
    ReflectionHelpers.setStaticField(BgService.class, "SAYING", false);
    app.getSharedPreferences("ixnefen", Context.MODE_PRIVATE).edit().putString("base", base).putString("cfg_raw", cfg == null ? "" : cfg).commit();
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));  // 什么文件都能放
  }

  MainActivity open(String sid) {
    Intent i = new Intent(app, MainActivity.class);
    if (sid != null) i.putExtra("sid", sid);
    screen = Robolectric.buildActivity(MainActivity.class, i).setup();
    return screen.get();
  }

  // 跑到 done 成立或 ms 毫秒真实时间用完
  boolean until(long ms, BooleanSupplier done) {
    long end = System.currentTimeMillis() + ms;
    while (true) {
      step();
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
    }
  }

  private void step() {
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (svc == null) svc = Robolectric.buildService(BgService.class, i).create();
      svc.withIntent(i).startCommand(0, ++startId);
    }
    boolean stop = false;
    while (shadowOf(app).getNextStoppedService() != null) stop = true;  // 没在跑时的停止请求也取走，免得误停下一个
    if (svc != null && (stop || shadowOf(svc.get()).isStoppedBySelf())) { svc.destroy(); svc = null; }
    long now = System.currentTimeMillis();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
    last = now;
  }

  StatusBarNotification find(String title) {
    for (StatusBarNotification n : nm.getActiveNotifications())
      if (title.equals(n.getNotification().extras.getString("android.title"))) return n;
    return null;
  }

  String channel(String title) { StatusBarNotification n = find(title); return n == null ? null : n.getNotification().getChannelId(); }

  void close() {
    if (svc != null) svc.destroy();
    if (screen != null) screen.pause().stop().destroy();
  }
}
