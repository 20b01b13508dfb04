/*
 * 登录服务器的替身（stand-in），不是真正的登录服务器。
 * 真正的登录服务器指挥远程设备，这里不重建；本程序只按 App 读取的格式回答登录，让 App 的代码能运行。
 * 账号来自 stubs/accounts.txt。运行：java stubs/LoginServer.java（在项目根目录，端口 7080 和
 * strings.xml 中 longin_group_port 的端口）。
 *   POST /exlog    正文 GRM=..\r\nPASS=..   成功：OK / SRV=<host:port> / 令牌；失败：ERR / 代码 / 消息
 *   POST /loguser  正文 S=..&P=..（URL 编码） 成功：OK / 令牌 / SRV=<host:port>；失败：ERR / 代码（1 为组不存在）/ 消息
 *   GET  /ni?令牌 和 /sg?令牌                 已发出的令牌得到设备或组的页面，否则 403
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginServer {
    private final Map<String, String> accounts = new HashMap<>();          // "GRM:序列号" 或 "Group:组名" → 密码
    private final Map<String, String> tokens = new ConcurrentHashMap<>();  // 令牌 → "ni:序列号" 或 "sg:组名"
    private final List<HttpServer> servers = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
        Matcher port = Pattern.compile("\"longin_group_port\">(\\d+)<").matcher(strings);
        port.find();
        new LoginServer(Path.of("stubs/accounts.txt"), 7080, Integer.parseInt(port.group(1)));
        System.out.println("stand-in login server on localhost:7080 and localhost:" + port.group(1));
    }

    public LoginServer(Path accountFile, int devicePort, int groupPort) throws IOException {
        for (String line : Files.readAllLines(accountFile, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#")) accounts.put(f[0] + ":" + f[1], f[2]);
        }
        for (int port : new int[]{devicePort, groupPort}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (ex.getRequestMethod().equals("POST") && path.equals("/exlog")) {
            Map<String, String> form = parse(body(ex), "\r\n");
            String answer = login("GRM", form.get("GRM"), form.get("PASS"), "ni");
            reply(ex, 200, answer.startsWith("OK") ? "OK\nSRV=" + host + "\n" + answer.substring(3) : answer);
        } else if (ex.getRequestMethod().equals("POST") && path.equals("/loguser")) {
            Map<String, String> form = parse(body(ex), "&");
            form.replaceAll((key, value) -> URLDecoder.decode(value, StandardCharsets.UTF_8));   // 表单的值经过 URL 编码
            String answer = login("Group", form.get("S"), form.get("P"), "sg");
            reply(ex, 200, answer.startsWith("OK") ? answer + "\nSRV=" + host : answer);
        } else if (path.equals("/ni") || path.equals("/sg")) {
            String owner = tokens.get(String.valueOf(ex.getRequestURI().getQuery()));
            if (owner == null || !owner.startsWith(path.substring(1) + ":")) {
                reply(ex, 403, "forbidden");
                return;
            }
            String name = owner.substring(3);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            reply(ex, 200, "<html><head><script>\n"
                    + "var JPIC = {w: 800, h: 600, scalemode: 1};\n"
                    + "function setGuiLeft(scr) { document.getElementById('scr').textContent = scr.ScrX + ' x ' + scr.ScrY; }\n"
                    + "</script></head><body><h1>" + (path.equals("/ni") ? "GRM " : "Group ") + name + "</h1>"
                    + "<p id=\"scr\"></p></body></html>");
        } else {
            reply(ex, 404, "not found");
        }
    }

    /** 检查账号：成功回答 "OK\n令牌"，失败回答 "ERR\n代码\n消息" */
    private String login(String type, String name, String password, String page) {
        String expected = accounts.get(type + ":" + name);
        if (expected == null)
            return type.equals("GRM") ? "ERR\n1\nGRM " + name + " 不存在" : "ERR\n1\n组 " + name + " 不存在";
        if (!expected.equals(password))
            return "ERR\n2\n密码错误";
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, page + ":" + name);
        return "OK\n" + token;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String body, String separator) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return form;
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type"))
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
