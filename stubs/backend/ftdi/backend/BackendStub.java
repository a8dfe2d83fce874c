/*
 * Stand-in for the vendor's REST backend, which can't be had here: JSON over HTTP on 127.0.0.1, kept in
 * memory. It answers what the app asks of it (user/register, user/login, synccompany, bluetooth/query,
 * bluetooth/bind, weixin/wxmsg, update/query) and serves the release file that update/query names.
 * WeChat messages reach it as the public account would receive them: POST weixin/wxmsg {content, nickname}.
 */
package ftdi.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {
    /** name -> {uid, pass, mail} */
    private final Map<String, JSONObject> users = new HashMap<>();
    /** uid -> (uuid -> company) */
    public final Map<String, Map<String, JSONObject>> companies = new HashMap<>();
    /** mac -> uid */
    private final Map<String, String> boundMacs = new HashMap<>();
    private final JSONArray wxMessages = new JSONArray();
    private final String releaseVersion;
    private final byte[] releaseFile;
    private final HttpServer server;

    /** Starts on a free port of 127.0.0.1, holding one release of the app. */
    public BackendStub(String releaseVersion, byte[] releaseFile) throws IOException {
        this.releaseVersion = releaseVersion;
        this.releaseFile = releaseFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base url the app's REST client is to use, ending with a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String method = ex.getRequestMethod();
        try {
            if (path.equals("update/download/FTDIInput.apk")) {
                send(ex, 200, releaseFile, "application/vnd.android.package-archive");
                return;
            }
            JSONObject body = method.equals("GET") ? new JSONObject() : new JSONObject(read(ex.getRequestBody()));
            Object answer;
            switch (method + " " + path) {
                case "POST user/register": answer = register(body); break;
                case "POST user/login": answer = login(ex, body); break;
                case "PUT synccompany": answer = syncCompany(body); break;
                case "POST bluetooth/query":
                    answer = new JSONObject().put("success",
                            body.optString("uid").equals(boundMacs.get(body.optString("mac"))) ? "1" : "0");
                    break;
                case "POST bluetooth/bind":
                    boundMacs.put(body.getString("mac"), body.getString("uid"));
                    answer = new JSONObject().put("success", "1");
                    break;
                case "GET weixin/wxmsg": answer = wxMessages; break;
                case "POST weixin/wxmsg":
                    wxMessages.put(new JSONObject().put("content", body.getString("content"))
                            .put("nickname", body.optString("nickname")));
                    answer = new JSONObject();
                    break;
                case "GET update/query":
                    answer = new JSONObject().put("package", "cn.jalvovio.FTDIInput").put("version", releaseVersion)
                            .put("url", baseUrl() + "update/download/FTDIInput.apk")
                            .put("description", "新版本 " + releaseVersion);
                    break;
                default:
                    answer = new Refusal(404, "no such service: " + method + " " + path);
            }
            if (answer instanceof Refusal) {
                Refusal refusal = (Refusal) answer;
                sendJson(ex, refusal.status, new JSONObject().put("error", refusal.message).toString());
            } else {
                sendJson(ex, 200, answer.toString());
            }
        } catch (JSONException e) {
            sendJson(ex, 400, "{\"error\":\"bad request\"}");
        }
    }

    private Object register(JSONObject body) throws JSONException {
        String name = body.optString("name");
        if (name.isEmpty() || users.containsKey(name)) {
            return new Refusal(406, "name taken: " + name);
        }
        String uid = String.valueOf(users.size() + 1);
        users.put(name, new JSONObject().put("uid", uid).put("pass", body.optString("pass")).put("mail", body.optString("mail")));
        return new JSONObject().put("uid", uid).put("uri", baseUrl() + "user/" + uid);
    }

    private Object login(HttpExchange ex, JSONObject body) throws JSONException {
        JSONObject user = users.get(body.optString("username"));
        if (user == null || !user.getString("pass").equals(body.optString("password"))) {
            return new Refusal(401, "wrong user name or password");
        }
        String sessionName = "SESS" + UUID.randomUUID().toString().replace("-", "");
        String sessid = UUID.randomUUID().toString();
        ex.getResponseHeaders().add("Set-Cookie", sessionName + "=" + sessid + "; Path=/");
        return new JSONObject().put("sessid", sessid).put("session_name", sessionName)
                .put("token", UUID.randomUUID().toString())
                .put("user", new JSONObject().put("uid", user.getString("uid")).put("name", body.optString("username")));
    }

    private Object syncCompany(JSONObject body) throws JSONException {
        String uid = body.optString("uid");
        boolean known = false;
        for (JSONObject user : users.values()) {
            known |= user.getString("uid").equals(uid);
        }
        if (!known) {
            return new Refusal(403, "unknown user " + uid);
        }
        companies.computeIfAbsent(uid, k -> new HashMap<>()).put(body.getString("uuid"), body);
        return new JSONObject().put("uuid", body.getString("uuid"));
    }

    private static final class Refusal {
        final int status;
        final String message;

        Refusal(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
