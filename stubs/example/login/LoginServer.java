/*
 * Stand-in for the login service at api.login.example (a sign-in service, not rebuilt).
 * Clients reach it through the JVM's http.proxyHost/http.proxyPort settings, so it takes the
 * absolute-form request line that a proxy receives. It sends no SMS: the code it keeps for a
 * phone is printed and can be read with codeFor().
 */
package example.login;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Answers the client's auth calls on a loopback HttpServer: handle() picks the reply by request
 * path, reads a JSON body that may be gzip-encoded, and writes a JSON reply whose result_code is
 * 2000 on success. send_verification stores a random six-digit code for each account_name in
 * mCodes, which login compares against; a successful login, logout or activate also sets a random
 * auth_token cookie, and an unknown path gets a 404 with no body.
 */
public final class LoginServer {
    private static final int OK = 2000;
    private static final int WRONG_CODE = 4003;

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mCodes = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    /** Starts the service on a free loopback port. */
    public LoginServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The code last sent to this phone, as the SMS would bring it; null if none. */
    public String codeFor(String phone) {
        return mCodes.get(phone);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject request = readBody(exchange);
        JsonObject answer = new JsonObject();
        String cookie = null;
        switch (exchange.getRequestURI().getPath()) {
            case "/auth/send_verification": {
                String phone = request.get("account_name").getAsString();
                String code = String.format("%06d", mRandom.nextInt(1000000));
                mCodes.put(phone, code);
                System.out.println("[login stand-in] SMS to " + phone + ": code " + code);
                answer.addProperty("result_code", OK);
                break;
            }
            case "/auth/login": {
                String code = mCodes.get(request.get("account_name").getAsString());
                if (code != null && code.equals(request.get("verification").getAsString())) {
                    cookie = newCookie();
                    answer.addProperty("result_code", OK);
                    answer.addProperty("result", randomHex(16));
                    answer.addProperty("user_id", randomHex(8));
                } else {
                    answer.addProperty("result_code", WRONG_CODE);
                    answer.addProperty("err_msg", "验证码错误");
                }
                break;
            }
            case "/auth/logout":
                cookie = newCookie();
                answer.addProperty("result_code", OK);
                break;
            case "/auth/activate":
                cookie = newCookie();
                answer.addProperty("result_code", OK);
                answer.addProperty("user_identifier", randomHex(12));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private String newCookie() {
        return "auth_token=" + randomHex(16) + ";Path=/";
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        mRandom.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
