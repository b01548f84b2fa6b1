// スタブ: アプリが呼ぶ3つのサーバ(master-data.example, members-app.example, api.point-service.jp)の代わり。
// 127.0.0.1:443 で HTTPS を受け、data.txt のデータから答える。起動したプロセス(ビルド)が終わると終了する。
// 使い方: java StubServer.java <キーストア(PKCS12, パスワード changeit)> <data.txt>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    // アプリの署名に付くソルト(アプリと同じ設定値)
    static final String SIGNING_SALT = "YOUR_SIGNING_SALT";

    // マスタデータの表と、その差分を決める更新日時の列とパラメータ
    static final String[][] MASTER_TABLES = {
            {"shop", "updateDatetime", "shopUpdateTime"},
            {"beacon", "updateDatetime", "beaconUpdateTime"},
            {"shopAction", "updateDatetime", "shopActionUpdateTime"},
            {"beaconAction", "updateDatetime", "beaconActionUpdateTime"},
            {"beaconShop", "updateDatetime", "beaconShopUpdateTime"},
            {"beaconNotificationHis", "notificationDatetime", "beaconNotifHisUpdateTime"},
            {"event", null, null},
            {"news", null, null},
    };

    static final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    static final List<String> notificationHistories = new ArrayList<>();
    static volatile boolean maintenance = false;

    public static void main(String[] args) throws Exception {
        load(args[1]);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("StubServer: 127.0.0.1:443");

        // 起動したプロセスが終わったら終了する
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
    }

    /**
     * data.txt を読む。"@表名|列|列..." の行が表の始まり、続く行が "|" 区切りの値。空欄は null。
     */
    static void load(String file) throws IOException {
        String[] columns = null;
        List<Map<String, String>> rows = null;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            if (line.startsWith("@")) {
                columns = fields;
                rows = new ArrayList<>();
                tables.put(fields[0].substring(1), rows);
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < columns.length; i++) {
                row.put(columns[i], fields[i - 1].isEmpty() ? null : fields[i - 1]);
            }
            rows.add(row);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parseQuery(rawQuery);
            if (path.equals("/stub/maintenance")) {
                maintenance = Boolean.parseBoolean(params.get("on"));
                send(exchange, 200, "text/plain", "maintenance=" + maintenance);
            } else if (maintenance) {
                send(exchange, 503, "text/plain", "maintenance");
            } else if (path.equals("/myPoint/coupon/viewGetShopBeaconList")) {
                send(exchange, 200, "application/json", masterData(params, exchange.getRequestHeaders().getFirst("Cookie")));
            } else if (path.equals("/myPoint/coupon/updateBeaconNotifHisList")) {
                String json = params.get("json");
                if (json == null || !json.startsWith("[") || !json.endsWith("]")) {
                    send(exchange, 400, "application/json", "{\"result\":\"error\"}");
                } else {
                    synchronized (notificationHistories) {
                        notificationHistories.add(json);
                    }
                    System.out.println("通知履歴を受信: " + json);
                    send(exchange, 200, "application/json", "{\"result\":\"success\"}");
                }
            } else if (path.equals("/cpapi/getAppKey")) {
                send(exchange, 200, "application/xml", appKey(rawQuery, params));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    /**
     * 各表のうちパラメータの日時より新しい行と、セッションの会員IDを JSON で返す。
     */
    static String masterData(Map<String, String> params, String cookie) {
        StringBuilder json = new StringBuilder("{");
        for (String[] table : MASTER_TABLES) {
            String since = table[2] == null ? null : params.getOrDefault(table[2], "");
            List<String> objects = new ArrayList<>();
            for (Map<String, String> row : tables.getOrDefault(table[0], List.of())) {
                String updated = row.get(table[1]);
                if (since == null || (updated != null && updated.compareTo(since) > 0)) {
                    objects.add(toJson(row));
                }
            }
            json.append('"').append(table[0]).append("\":[").append(String.join(",", objects)).append("],");
        }
        String sessionId = cookieValue(cookie, "JSESSIONID");
        json.append("\"memberId\":[");
        for (Map<String, String> member : tables.get("member")) {
            if (member.get("sessionId").equals(sessionId)) {
                json.append("{\"memberId\":").append(member.get("memberId")).append('}');
            }
        }
        return json.append("]}").toString();
    }

    /**
     * 署名を確かめ、会員ID または メールアドレスとパスワードで会員を探してアプリログインキーを返す。
     */
    static String appKey(String rawQuery, Map<String, String> params) {
        int signingAt = rawQuery == null ? -1 : rawQuery.lastIndexOf("&signing=");
        if (signingAt < 0) {
            return failure("signing がありません");
        }
        String signed = URLDecoder.decode(rawQuery.substring(0, signingAt), StandardCharsets.UTF_8);
        if (!md5(signed + SIGNING_SALT).equals(params.get("signing"))) {
            return failure("署名が一致しません");
        }
        for (Map<String, String> member : tables.get("member")) {
            boolean found = params.containsKey("netShopMemberId")
                    ? member.get("netShopMemberId").equals(params.get("netShopMemberId"))
                    : member.get("mailAddress").equals(params.get("mailAddress"))
                            && member.get("password").equals(params.get("password"));
            if (found) {
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>success</status>"
                        + "<AppLoginKey1>" + member.get("appLoginKey1") + "</AppLoginKey1>"
                        + "<AppLoginKey2>" + member.get("appLoginKey2") + "</AppLoginKey2></response>";
            }
        }
        return failure("会員が見つかりません");
    }

    static String failure(String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status>failure</status><message>"
                + message + "</message></response>";
    }

    static String toJson(Map<String, String> row) {
        List<String> members = new ArrayList<>();
        for (Map.Entry<String, String> e : row.entrySet()) {
            String v = e.getValue();
            String value = v == null ? "null"
                    : v.matches("-?\\d+(\\.\\d+)?") ? v
                    : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            members.add("\"" + e.getKey() + "\":" + value);
        }
        return "{" + String.join(",", members) + "}";
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String cookieValue(String cookie, String name) {
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("MS932")))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
