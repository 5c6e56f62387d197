// Stand-in for the ClickSend REST API, on 127.0.0.1 only. It serves POST <base>/sms/send and
// answers from the request itself: 401 when the Basic credentials are not key:secret, 400 when the
// body is not a JSON object with a "messages" array, else it prints each message as sent and
// answers SUCCESS with their count.
// Usage: ClicksendServer <port> <api key> <api secret>; the plug-in's baseurl is then
// http://127.0.0.1:<port>/v3/
package clicksend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ClicksendServer
{
    public static void main(String[] args) throws IOException
    {
        String credentials = "Basic " + Base64.getEncoder()
                .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().endsWith("/sms/send")) {
                answer(exchange, 404, "NOT_FOUND", 0);
            } else if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "INVALID_CREDENTIALS", 0);
            } else {
                send(exchange);
            }
        });
        server.start();
        System.out.println("ClickSend stand-in on http://127.0.0.1:" + port + "/v3/");
    }

    static void send(HttpExchange exchange) throws IOException
    {
        Object body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = new JSONParser().parse(reader);
        } catch (ParseException ex) {
            body = null;
        }
        if (!(body instanceof JSONObject) || !(((JSONObject) body).get("messages") instanceof JSONArray)) {
            answer(exchange, 400, "BAD_REQUEST", 0);
            return;
        }
        JSONArray messages = (JSONArray) ((JSONObject) body).get("messages");
        // The real ClickSend API queues each message for delivery as an SMS; this stub only prints
        // it.
        for (Object message : messages) {
            JSONObject sms = (JSONObject) message;
            System.out.println("sent to=" + sms.get("to") + " from=" + sms.get("from") + " source=" + sms.get("source")
                    + " custom_string=" + sms.get("custom_string") + " body:\n" + sms.get("body"));
        }
        // The real ClickSend answer nests total_count, with per-message statuses, inside a data
        // object. This stub puts only the count at the top level.
        answer(exchange, 200, "SUCCESS", messages.size());
    }

    @SuppressWarnings("unchecked")
    static void answer(HttpExchange exchange, int status, String responseCode, int messageCount)
            throws IOException
    {
        JSONObject answer = new JSONObject();
        answer.put("http_code", status);
        answer.put("response_code", responseCode);
        answer.put("total_count", messageCount);
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
