/*
 * 中继服务器的替身（stand-in，不是真中继）：纯 JDK，只听 127.0.0.1，只做 BgService 用到的接口。
 *   GET  /api/bg_push[?since=N]  SSE：先 hello {"seq":最后 id}，再补发已有的 id>since 的事件，之后来一条推一条
 *   POST /api/ext_dlg_pick       允许/拒绝回传：rid 是该 sid 待确认的请求 → {"ok":true}，否则 {"ok":false,"error":…}
 *   GET  其他路径                从语音目录取文件（中继合成的语音），没有就 404
 * 事件从标准输入按行读入 JSON（进程内调 push）：缺 id/ts 的补上，其余字段原样转发。
 * 运行：java stubs/Relay.java <端口> [语音目录]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Relay {
  private final HttpServer http;
  private final File clips;
  private final List<String> events = new ArrayList<>();          // 已编号的事件
  private final Map<String, String> pending = new HashMap<>();    // sid\nrid → 已定的 cid（未定为 ""）
  private final List<String> picks = Collections.synchronizedList(new ArrayList<>());
  private long seq = 0;
  private volatile boolean up = true;

  public Relay(int port, File clips) throws IOException {
    this.clips = clips;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/", this::serve);
    http.start();
  }
  public int port() { return http.getAddress().getPort(); }
  public List<String> picks() { return picks; }
  public void stop() { up = false; synchronized (this) { notifyAll(); } http.stop(0); }

  // 收一条事件：补 id/ts，带 rid 的记为待确认，唤醒所有推送流
  public synchronized String push(String line) {
    String j = line.trim();
    Long id = num(j, "id");
    if (id == null) j = put(j, "id", id = seq + 1);
    if (num(j, "ts") == null) j = put(j, "ts", System.currentTimeMillis() / 1000);
    seq = Math.max(seq, id);
    String rid = str(j, "rid");
    if (rid != null && rid.length() > 0) pending.put(str(j, "sid") + "\n" + rid, "");
    events.add(j); notifyAll();
    return j;
  }

  private void serve(HttpExchange x) {
    try {
      String p = x.getRequestURI().getPath(), q = x.getRequestURI().getQuery();
      if (p.equals("/api/bg_push")) {
        Matcher m = Pattern.compile("(?:^|&)since=(-?\\d+)").matcher(q == null ? "" : q);
        stream(x, m.find() ? Long.parseLong(m.group(1)) : -1);
      } else if (p.equals("/api/ext_dlg_pick") && "POST".equals(x.getRequestMethod())) {
        reply(x, 200, "application/json", pick(new String(x.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8));
      } else {
        File f = clips == null ? null : new File(clips, p);
        if (f != null && f.isFile()) reply(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        else reply(x, 404, "text/plain; charset=utf-8", "没有这个文件".getBytes(UTF_8));
      }
    } catch (Exception ignored) {  // 客户端断开
    } finally { x.close(); }
  }

  private void stream(HttpExchange x, long since) throws IOException, InterruptedException {
    x.getResponseHeaders().set("Content-Type", "text/event-stream");
    x.sendResponseHeaders(200, 0);
    OutputStream o = x.getResponseBody();
    int sent = 0, held;
    synchronized (this) { held = events.size(); o.write(("event: hello\ndata: {\"seq\":" + seq + "}\n\n").getBytes(UTF_8)); }
    o.flush();
    while (up) {
      StringBuilder out = new StringBuilder();
      synchronized (this) {
        if (sent == events.size()) wait(3000);  // 3 秒没事件就发注释行保活（客户端 75 秒读超时；JDK 的 disconnect 要等到下一个字节）
        for (; sent < events.size(); sent++) if (sent >= held || num(events.get(sent), "id") > since) out.append("event: notify\ndata: ").append(events.get(sent)).append("\n\n");
      }
      o.write((out.length() > 0 ? out.toString() : ": ping\n\n").getBytes(UTF_8));
      o.flush();
    }
  }

  // 允许/拒绝：待确认的 rid 记下决定；同一 cid 重发照样 ok
  private synchronized String pick(String body) {
    String sid = str(body, "sid"), rid = str(body, "rid"), cid = str(body, "cid"), k = sid + "\n" + rid, had = pending.get(k);
    if (had == null) return "{\"ok\":false,\"error\":\"电脑上没有这条待确认的请求\"}";
    if (had.length() > 0 && !had.equals(cid)) return "{\"ok\":false,\"error\":\"这条已经处理过了\"}";
    if (had.length() == 0) {
      pending.put(k, cid == null ? "" : cid); picks.add(body);
      System.out.println("决定 sid=" + sid + " rid=" + rid + " action=" + str(body, "action"));
    }
    return "{\"ok\":true}";
  }

  private static void reply(HttpExchange x, int code, String type, byte[] b) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length);
    x.getResponseBody().write(b);
  }

  // 扁平 JSON 的取值/前插
  private static Matcher field(String j, String k, String v) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(k) + "\"\\s*:\\s*" + v).matcher(j);
    return m.find() ? m : null;
  }
  private static Long num(String j, String k) { Matcher m = field(j, k, "(-?\\d+)"); return m == null ? null : Long.valueOf(m.group(1)); }
  private static String str(String j, String k) { Matcher m = field(j, k, "\"((?:[^\"\\\\]|\\\\.)*)\""); return m == null ? null : m.group(1).replaceAll("\\\\(.)", "$1"); }
  private static String put(String j, String k, long v) {
    String rest = j.substring(j.indexOf('{') + 1).trim();
    return "{\"" + k + "\":" + v + (rest.startsWith("}") ? "" : ",") + rest;
  }

  public static void main(String[] a) throws IOException {
    Relay r = new Relay(Integer.parseInt(a[0]), a.length > 1 ? new File(a[1]) : null);
    System.out.println("中继替身 http://127.0.0.1:" + r.port() + "，事件每行一条 JSON");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    for (String ln; (ln = in.readLine()) != null; ) if (ln.trim().startsWith("{")) System.out.println("推送 " + r.push(ln));
  }
}
