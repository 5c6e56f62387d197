/*
 * A JUnit rule gives each test its own HTTP server on a loopback port that the system picks. The
 * server's handler parses every request body as a JSON object and appends its URI, Authorization
 * header and body to requests. It then answers with whatever status and answer hold at that
 * moment. Tests change those two fields between calls to script failures, and read requests
 * afterwards. The static helpers build namespaced plug-in configs, the expected Basic header and
 * document files, so the tests never touch real files or the network.
 */
package amo.plugin.vendors.clicksend.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.EditBlender;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.rules.ExternalResource;

/**
 * A server on 127.0.0.1 for each test: records each request and gives the answer set in status and answer.
 */
class FakeClicksendApi extends ExternalResource
{
    /**
     * messages() gives null when the body has no "messages" field.
     */
    record Request(String uri, String authorization, JSONObject body)
    {
        JSONArray messages()
        {
            return (JSONArray) body.get("messages");
        }
    }

    static final String SUCCESS = "{\"http_code\":200,\"response_code\":\"SUCCESS\"}";

    /**
     * The handler runs on the server's own thread while the test thread reads these. That is why
     * the list is copy-on-write and the scripted answer fields are volatile.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    volatile String answer = SUCCESS;
    private HttpServer server;

    @Override
    protected void before() throws IOException
    {
        // Port 0 lets the system choose a free port, which port() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A body that fails to parse is rethrown as IOException. So nothing is recorded and no
            // answer is written for it.
            try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                requests.add(new Request(exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders().getFirst("Authorization"), (JSONObject) new JSONParser().parse(body)));
            } catch (ParseException ex) {
                throw new IOException(ex);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which differs from the character count for
            // non-ASCII answers.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    int port()
    {
        return server.getAddress().getPort();
    }

    /**
     * The plug-in config as the start makes it, pointed at this server
     */
    AbstractConfig config(String apiKey, String apiSecret)
    {
        return pluginConfig("apikey", apiKey, "apisecret", apiSecret, "baseurl", "http://127.0.0.1:" + port() + "/v3/");
    }

    static AbstractConfig pluginConfig(String... namesAndValues)
    {
        Properties properties = new Properties();
        // Arguments alternate name, value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name. Each name is stored under WsDataConsumer.CONFIG_KEY_NAMESPACE, so
        // "apikey" lands at that prefix plus "apikey".
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.setProperty(WsDataConsumer.CONFIG_KEY_NAMESPACE + namesAndValues[i], namesAndValues[i + 1]);
        }
        return EditBlender.config(properties);
    }

    static String basicAuth(String apiKey, String apiSecret)
    {
        // For "key" and "secret" this encodes "key:secret", the value the tests compare with the
        // recorded Authorization header.
        return "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An output file holding text, in the platform charset as the host writes it
     */
    static File document(String text) throws IOException
    {
        File file = File.createTempFile("document", ".txt");
        file.deleteOnExit();
        // Written in the platform charset, so the client must read it back the same way for
        // non-ASCII text to survive.
        Files.writeString(file.toPath(), text, Charset.defaultCharset());
        return file;
    }

    @Override
    protected void after()
    {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
