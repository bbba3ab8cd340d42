/*
 * Stand-in for the game's ranking server (db_view.php, db_fixid.php), on the JDK's own HTTPS
 * server. It keeps its players in memory and computes every reply from the requests.
 * Start: java stubs/rankserver/RankServer.java PORT [KEYSTORE]  (keystore: target/rank-server.p12,
 * password "gcpuzzle", made by the Maven build with keytool).
 */
package rankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RankServer {

  /** A recorded player: id, name and best level. */
  static final class Player {
    final int id;
    String name;
    int best;

    Player(int id) {
      this.id = id;
    }
  }

  final Map<Integer, Player> players = new HashMap<>();
  int lastId = 0;

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "target/rank-server.p12");
    System.out.println("ranking server on https://localhost:" + args[0] + "/");
  }

  public static HttpsServer start(int port, String keystore) throws Exception {
    char[] password = "gcpuzzle".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    RankServer rankServer = new RankServer();
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", rankServer::handle);
    server.start();
    return server;
  }

  void handle(HttpExchange exchange) throws IOException {
    String file = exchange.getRequestURI().getPath();
    file = file.substring(file.lastIndexOf('/') + 1);
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    System.out.println(file + " " + form);
    String reply;
    int status = 200;
    if (file.equals("db_view.php")) {
      try {
        reply = view(form);
      } catch (RuntimeException e) {
        reply = "";
        status = 400;
      }
    } else if (file.equals("db_fixid.php")) {
      reply = "";
    } else {
      reply = "";
      status = 404;
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** db_view.php: records a checked best level and replies id,title,n,(score,name)*n,m,(score,name)*m,rank */
  synchronized String view(Map<String, String> form) {
    int best = Integer.parseInt(form.get("best"));
    int id = Integer.parseInt(form.get("u_id"));
    int count = Integer.parseInt(form.get("rcnt"));
    if ("1".equals(form.get("entry"))) {
      id = ++lastId;
    }
    if (best > 0 && signature(best).equals(form.get("chck"))) {
      Player player = players.computeIfAbsent(id, Player::new);
      player.name = form.get("uname");
      player.best = Math.max(player.best, best);
    }
    Player me = players.get(id);

    // Highest best first; among equal bests the requesting player comes first, on its rank's row.
    List<Player> ranked = new ArrayList<>(players.values());
    ranked.sort((a, b) -> a.best != b.best ? b.best - a.best
        : a == me ? -1 : b == me ? 1 : a.id - b.id);
    int rank = 0;
    if (me != null) {
      rank = 1;
      for (Player player : ranked) {
        if (player.best > me.best) rank++;
      }
    }

    StringBuilder sb = new StringBuilder();
    sb.append(id).append(',').append(ranked.size());
    int n = Math.min(count, ranked.size());
    sb.append(',').append(n);
    for (int i = 0; i < n; i++) {
      sb.append(',').append(ranked.get(i).best).append(',').append(ranked.get(i).name);
    }
    // Chase rows: the players just above a player ranked below the top rows, ending with the player.
    int m = rank > count ? Math.min(3, rank - count) : 0;
    int pos = ranked.indexOf(me);
    sb.append(',').append(m);
    for (int i = pos - m + 1; i <= pos && m > 0; i++) {
      sb.append(',').append(ranked.get(i).best).append(',').append(ranked.get(i).name);
    }
    sb.append(',').append(rank);
    return sb.toString();
  }

  /** The signature of a best level, by the game's own rule (GCPuzzle.hashLevel). */
  static String signature(int best) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] digest = md.digest(("A1A8" + Integer.toHexString((best + 309) * 14))
          .getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      return "0235";
    }
  }
}
