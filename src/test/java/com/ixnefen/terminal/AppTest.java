package com.ixnefen.terminal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** 打开 App、服务启停 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private Phone phone;
  @After public void tearDown() { phone.close(); }

  @Test public void launchSetsSessionAndStartsService() {
    phone = new Phone("http://127.0.0.1:9", null);
    phone.open("s1");
    assertTrue(MainActivity.VISIBLE);
    assertEquals("s1", MainActivity.VIEW_SID);
    Intent started = shadowOf(phone.app).peekNextStartedService();
    assertEquals(BgService.class.getName(), started.getComponent().getClassName());
    phone.screen.newIntent(new Intent(phone.app, MainActivity.class).putExtra("sid", "s2"));
    assertEquals("s2", MainActivity.VIEW_SID);
    phone.screen.pause();
    assertFalse(MainActivity.VISIBLE);
    phone.screen = null;
  }

  @Test public void bgnFalseKeepsServiceOff() {
    phone = new Phone("http://127.0.0.1:9", "{\"bgn\":false}");
    phone.open(null);
    assertNull(shadowOf(phone.app).peekNextStartedService());
  }

  @Test public void serviceMakesChannelsAndOngoingNotification() {
    phone = new Phone("http://127.0.0.1:9", null);
    phone.open(null);
    phone.until(2000, () -> phone.svc != null);
    assertTrue(BgService.isRunning());
    List<String> ids = new ArrayList<>();
    for (NotificationChannel c : phone.nm.getNotificationChannels()) ids.add(c.getId());
    assertEquals(5, ids.size());
    assertTrue(ids.contains("progress_bg_v1") && ids.contains("progress_quiet_v1"));
    Notification n = shadowOf(phone.svc.get()).getLastForegroundNotification();
    assertEquals(3248, shadowOf(phone.svc.get()).getLastForegroundNotificationId());
    assertEquals("progress_bg_v1", n.getChannelId());
    assertEquals("后台提醒运行中（息屏也能收到）", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat_ixnefen, n.getSmallIcon().getResId());
    BgService.stop(phone.app);
    phone.until(2000, () -> phone.svc == null);
    assertFalse(BgService.isRunning());
  }

  @Test public void startCommandWithBgnFalseStopsRunningService() {
    phone = new Phone("http://127.0.0.1:9", null);
    ServiceController<BgService> c = Robolectric.buildService(BgService.class).create().startCommand(0, 1);
    phone.app.getSharedPreferences("ixnefen", 0).edit().putString("cfg_raw", "{\"bgn\":false}").commit();
    c.startCommand(0, 2);
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
    c.destroy();
  }
}
