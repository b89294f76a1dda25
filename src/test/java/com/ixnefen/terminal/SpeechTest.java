package com.ixnefen.terminal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.Relay;

/** 播报、语音缓存、系统静音联动 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  private Relay relay;
  private Phone phone;
  private File clips;
  private final List<ShadowMediaPlayer> players = new ArrayList<>();

  @Before public void setUp() throws Exception {
    clips = Files.createTempDirectory("clips").toFile();
    Files.write(new File(clips, "c.bin").toPath(), new byte[2000]);
    relay = new Relay(0, clips);
    phone = new Phone("http://127.0.0.1:" + relay.port(), null);
    ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
  }
  @After public void tearDown() { relay.stop(); phone.close(); }

  private File cache(String name) { return new File(phone.app.getCacheDir(), name); }
  private void speak(String event, String file) {
    int n = players.size();
    relay.push(event);
    assertTrue(phone.until(10000, () -> players.size() > n && !BgService.isSpeaking()));
    assertEquals(DataSource.toDataSource(cache(file).getAbsolutePath()), players.get(n).getDataSource());
  }

  @Test public void cueAndRelayClipPlay() throws Exception {
    phone.open(null);
    speak("{\"sid\":\"a\",\"kind\":\"nope\",\"voice\":true}", "cue_done.wav");  // 未知 kind 播 done
    assertTrue(cache("cue_done.wav").length() > 1000);
    String clip = "say_" + Integer.toHexString("/c.bin".hashCode()) + ".bin";
    File stale = cache("say_old.bin"); stale.createNewFile(); stale.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
    speak("{\"sid\":\"a\",\"voice\":true,\"say\":\"/c.bin\"}", clip);
    assertEquals(2000, cache(clip).length());
    assertTrue(phone.until(2000, () -> !stale.exists()));  // 放完一条后清过期
  }

  @Test public void missingClipRepostsWithSoundAndTellsScreen() {
    phone.open("m");
    relay.push("{\"sid\":\"m\",\"title\":\"T\",\"voice\":true,\"say\":\"/none.bin\"}");
    assertTrue(phone.until(15000, () -> "progress_done_v1".equals(phone.channel("🔔 任务完成 · T"))));
    assertTrue(phone.until(1000, () -> screen().contains("会话 m 的播报没放出来")));
    speak("{\"sid\":\"m\",\"voice\":true}", "cue_done.wav");  // 下一次播报结束清掉提示
    assertFalse(screen().contains("播报没放出来"));
  }

  @Test public void startPrunesSpeechCache() throws Exception {
    long now = System.currentTimeMillis();
    for (int i = 0; i < 45; i++) { File f = cache("say_" + i + ".bin"); f.createNewFile(); f.setLastModified(now - i * 60000L); }
    File old = cache("say_old.bin"); old.createNewFile(); old.setLastModified(now - 4 * 24 * 3600 * 1000L);
    phone.open(null);
    assertTrue(phone.until(5000, () -> phone.app.getCacheDir().list((d, n) -> n.startsWith("say_")).length == 40));
    assertFalse(old.exists());
    assertTrue(cache("say_39.bin").exists());
    assertFalse(cache("say_40.bin").exists());
  }

  @Test public void muteSilencesOnceAndUnmuteRestores() {
    AudioManager am = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
    int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC};
    setCfg("{\"mute\":true,\"alertVol\":50,\"speechVol\":80}");
    phone.open(null);
    phone.until(2000, () -> am.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
    for (int s : streams) assertEquals(0, am.getStreamVolume(s));
    relay.push("{\"sid\":\"a\",\"title\":\"T\",\"voice\":true}");  // 静音时不播报
    assertTrue(phone.until(5000, () -> "progress_quiet_v1".equals(phone.channel("🔔 任务完成 · T"))));
    phone.until(1500, () -> false);
    assertTrue(players.isEmpty());
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    shadowOf(phone.app.getMainLooper()).idleFor(Duration.ofSeconds(30));  // 仍静音：不再动用户调的音量
    assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    setCfg("{\"mute\":false,\"alertVol\":50,\"speechVol\":80}");
    shadowOf(phone.app.getMainLooper()).idleFor(Duration.ofSeconds(30));  // 下一次 30 秒检查
    assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    for (int s : streams) assertEquals(Math.round((s == AudioManager.STREAM_MUSIC ? 80 : 50) / 100.0 * am.getStreamMaxVolume(s)), am.getStreamVolume(s));
  }

  @Test public void quietHoursAcrossMidnight() {
    AudioManager am = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
    Calendar c = Calendar.getInstance();
    int n = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    dnd(n + 2, n - 2);  // 现在不在段内
    assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    dnd(n, n);  // 起止相同：无效
    assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    dnd(n + 3, n + 2);  // 跨午夜、包住现在
    assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
    assertEquals(0, am.getStreamVolume(AudioManager.STREAM_ALARM));
  }

  /** 没有免打扰权限的手机：App 切进或切出静音模式都会抛 SecurityException，用户自己切不受限 */
  @Implements(AudioManager.class) public static class NoDndAccess extends ShadowAudioManager {
    @Implementation @Override protected void setRingerMode(int m) {
      if ((m == AudioManager.RINGER_MODE_SILENT) != (getRingerMode() == AudioManager.RINGER_MODE_SILENT)) throw new SecurityException("Not allowed to change Do Not Disturb state");
      super.setRingerMode(m);
    }
    void userSets(int m) { super.setRingerMode(m); }
  }

  @Test @Config(shadows = NoDndAccess.class) public void withoutDndAccessVolumesStillComeBack() {
    AudioManager am = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
    long ring = Math.round(0.6 * am.getStreamMaxVolume(AudioManager.STREAM_RING));
    for (boolean userSilent : new boolean[] {false, true}) {  // 切不进静音 / 用户自己静音后切不出来
      if (userSilent) ((NoDndAccess) shadowOf(am)).userSets(AudioManager.RINGER_MODE_SILENT);
      setCfg("{\"mute\":true}"); BgService.enforceSysAudio(phone.app);
      assertEquals(0, am.getStreamVolume(AudioManager.STREAM_RING));
      setCfg("{}"); BgService.enforceSysAudio(phone.app);
      assertEquals(ring, am.getStreamVolume(AudioManager.STREAM_RING));
    }
  }

  private void setCfg(String cfg) { phone.app.getSharedPreferences("ixnefen", 0).edit().putString("cfg_raw", cfg).commit(); }
  private void dnd(int from, int to) {
    setCfg("{\"dnd\":true,\"dndF\":\"" + hm(from) + "\",\"dndT\":\"" + hm(to) + "\"}");
    BgService.enforceSysAudio(phone.app);
  }
  private static String hm(int m) { m = (m + 1440) % 1440; return m / 60 + ":" + m % 60; }
  private String screen() { return ((TextView) ((ViewGroup) phone.screen.get().findViewById(android.R.id.content)).getChildAt(0)).getText().toString(); }
}
