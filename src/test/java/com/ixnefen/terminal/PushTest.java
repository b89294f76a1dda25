package com.ixnefen.terminal;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Relay;

/** 收推送、允许/拒绝、重连、中继地址：App 从 MainActivity 起，中继替身在进程内 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private Relay relay;
  private Phone phone;
  private SharedPreferences sp;

  @Before public void setUp() throws Exception {
    relay = new Relay(0, null);
    phone = new Phone("http://127.0.0.1:" + relay.port(), null);
    sp = phone.app.getSharedPreferences("ixnefen", 0);
  }
  @After public void tearDown() { relay.stop(); phone.close(); }

  private StatusBarNotification await(String title) {
    assertTrue(title, phone.until(10000, () -> phone.find(title) != null));
    return phone.find(title);
  }
  private void awaitCursor(long id) { assertTrue(phone.until(10000, () -> sp.getLong("bg_last_id", -1) == id)); }

  @Test public void pushesBecomeNotificationsPerSessionOnTheirChannel() {
    phone.open(null);
    relay.push("{\"sid\":\"a\",\"kind\":\"input\",\"sound\":\"ping\",\"title\":\"T1\",\"text\":\"x1\"}");
    relay.push("{\"sid\":\"b\",\"kind\":\"perm\",\"sound\":\"alert\",\"title\":\"T2\",\"text\":\"x2\"}");
    Notification a = await("🔔 等你输入 · T1").getNotification(), b = await("🔔 需要确认 · T2").getNotification();
    assertEquals("x1", a.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("progress_input_v1", a.getChannelId());
    assertEquals("progress_perm_v1", b.getChannelId());
    relay.push("{\"sid\":\"c\",\"title\":\"old\",\"ts\":" + (System.currentTimeMillis() / 1000 - 300) + "}");
    relay.push("{\"title\":\"nosid\"}");
    awaitCursor(4);
    assertEquals(3, phone.nm.getActiveNotifications().length);  // 常驻 + a + b
  }

  @Test public void reconnectAsksSinceAndHelloRewinds() throws Exception {
    phone.open(null);
    relay.push("{\"sid\":\"a\",\"title\":\"T1\"}");
    await("🔔 任务完成 · T1");
    phone.nm.cancelAll();
    BgService.stop(phone.app);
    assertTrue(phone.until(5000, () -> phone.svc == null));
    BgService.startIfEnabled(phone.app);
    relay.push("{\"sid\":\"d\",\"title\":\"T2\"}");
    await("🔔 任务完成 · T2");
    assertNull(phone.find("🔔 任务完成 · T1"));  // since=1：旧事件不重发
    int port = relay.port();
    relay.stop();
    relay = new Relay(port, null);  // 中继重启，seq 回到 0
    awaitCursor(0);
  }

  @Test public void focusedSessionIsQuietAndNtextOffPostsNothing() {
    phone.open("a");
    relay.push("{\"sid\":\"a\",\"title\":\"T1\"}");
    assertEquals("progress_quiet_v1", await("🔔 任务完成 · T1").getNotification().getChannelId());
    sp.edit().putString("cfg_raw", "{\"ntext\":false}").commit();
    relay.push("{\"sid\":\"b\",\"title\":\"T2\"}");
    awaitCursor(2);
    assertNull(phone.find("🔔 任务完成 · T2"));
  }

  @Test public void allowDenyPostBackAndShowResult() throws Exception {
    phone.open(null);
    relay.push("{\"sid\":\"a\",\"kind\":\"perm\",\"title\":\"T\",\"rid\":\"r1\"}");
    Notification.Action[] acts = await("🔔 需要确认 · T").getNotification().actions;
    assertEquals("允许", acts[0].title.toString());
    assertEquals("拒绝", acts[1].title.toString());
    acts[0].actionIntent.send();
    await("已允许");
    assertEquals("{\"sid\":\"a\",\"action\":\"allow\",\"rid\":\"r1\",\"cid\":\"nb-r1-allow\"}", relay.picks().get(0));
    acts[1].actionIntent.send();  // 中继已记下允许，拒绝被驳回
    assertEquals("这条已经处理过了", await("没能拒绝，点开处理").getNotification().extras.getString(Notification.EXTRA_TEXT));
    relay.stop();
    acts[0].actionIntent.send();
    assertEquals("没连上电脑（网络/通道断了）", await("没能允许，点开处理").getNotification().extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void fifthFailedRoundWarnsOnOngoingNotification() {
    sp.edit().putString("base", "http://127.0.0.1:" + relay.port() + "/none").commit();  // 中继回 404
    phone.open(null);
    assertTrue(phone.until(45000, () -> phone.find("Ixnefen") != null && phone.find("Ixnefen").getNotification().extras.getString(Notification.EXTRA_TEXT).equals("通知通道断开（HTTP 404），点开修复")));
  }

  @Test public void relayFromPageUrlWhenBaseEmpty() {
    sp.edit().putString("base", "").putString("url", "http://127.0.0.1:" + relay.port() + "/app/page?x=1").commit();
    phone.open(null);
    relay.push("{\"sid\":\"a\",\"title\":\"T1\"}");
    await("🔔 任务完成 · T1");
  }
}
