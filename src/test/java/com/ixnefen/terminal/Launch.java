package com.ixnefen.terminal;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * 启动器：在 Robolectric（宿主）上像手机一样跑 App，mvn test 不会自动跑它。
 * mvn -B -ntp test -Dtest=Launch -Dbase=http://127.0.0.1:8080 [-Dcfg='{...}'] [-Dseconds=60] [-Dtap=allow|deny]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void run() throws Exception {
    ShadowLog.stream = System.out;
    Phone phone = new Phone(System.getProperty("base"), System.getProperty("cfg"));
    String tap = "allow".equals(System.getProperty("tap")) ? "允许" : "deny".equals(System.getProperty("tap")) ? "拒绝" : null;
    Map<Integer, String> shown = new HashMap<>();
    Set<String> tapped = new HashSet<>();
    phone.open(null);
    long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
    while (System.currentTimeMillis() < end) {
      phone.until(200, () -> false);
      for (StatusBarNotification s : phone.nm.getActiveNotifications()) {
        Notification n = s.getNotification();
        String line = "[通知 " + s.getId() + " " + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
        if (n.actions != null) for (Notification.Action a : n.actions) line += " [" + a.title + "]";
        if (!line.equals(shown.put(s.getId(), line))) System.out.println(line);
        if (tap != null && n.actions != null && tapped.add(line))
          for (Notification.Action a : n.actions) if (tap.contentEquals(a.title)) { System.out.println("[点] " + tap); a.actionIntent.send(); }
      }
    }
    phone.close();
  }
}
