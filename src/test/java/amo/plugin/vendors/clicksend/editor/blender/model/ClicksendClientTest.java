/*
 * Tests ClicksendClient against the local server that the FakeClicksendApi rule starts for each
 * test. Each test queues messages with send and then calls flush. It then checks the results and
 * the requests the server recorded. Together they cover proxy routing, clamping of the batch size,
 * and posting a full batch before another message is queued. They also cover keeping messages
 * after a refused request, and false for an empty queue or a non-SUCCESS answer.
 */
package amo.plugin.vendors.clicksend.editor.blender.model;

import static amo.plugin.vendors.clicksend.editor.blender.model.FakeClicksendApi.document;
import static amo.plugin.vendors.clicksend.editor.blender.model.FakeClicksendApi.pluginConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ClicksendClientTest
{
    /**
     * The variable name the record lookups below map to the recipient number.
     */
    static final String TO = "amo-sms-recipient-phone";

    @Rule
    public final FakeClicksendApi api = new FakeClicksendApi();
    ClicksendClient client = new ClicksendClient();

    @Before
    public void configure()
    {
        // Points the client at the fake's base URL, so requests reach it directly and carry the
        // Basic header for key:secret.
        client.setConfig(api.config("key", "secret"));
    }

    @Test
    public void sendsThroughTheConfiguredHttpProxy() throws Exception
    {
        client.setConfig(pluginConfig("apikey", "key", "apisecret", "secret", "baseurl", "http://clicksend.test/v3/",
                "proxy.host", "127.0.0.1", "proxy.port", String.valueOf(api.port())));
        assertTrue(client.send(Map.of(TO, "+61411111111")::get, document("via proxy")));
        assertTrue(client.flush());

        assertEquals("http://clicksend.test/v3/sms/send", api.requests.get(0).uri());
    }

    @Test
    public void batchSizeIsClampedTo1To200()
    {
        // Out-of-range sizes are clamped, not rejected: 500 gives 200, and both -3 and 0 give 1.
        client.setMaxMessagesPerRequest(500);
        assertEquals(200, client.getMaxMessagesPerRequest());
        client.setMaxMessagesPerRequest(-3);
        assertEquals(1, client.getMaxMessagesPerRequest());
        client.setMaxMessagesPerRequest(0);
        assertEquals(1, client.getMaxMessagesPerRequest());
    }

    @Test
    public void fullBatchIsPostedBeforeTheNextMessageIsQueued() throws Exception
    {
        client.setMaxMessagesPerRequest(2);
        for (String body : new String[] {"one", "two", "three"}) {
            assertTrue(client.send(Map.of(TO, "+61411111111")::get, document(body)));
        }
        // With a limit of 2, the third send posts "one" and "two" before queuing "three". So one
        // request of two messages exists before any flush.
        assertEquals(1, api.requests.size());
        assertEquals(2, api.requests.get(0).messages().size());

        assertTrue(client.flush());
        // The flush posts only what is left, which is "three" alone.
        assertEquals("three", ((Map<?, ?>) api.requests.get(1).messages().get(0)).get("body"));
    }

    @Test
    public void refusedRequestKeepsTheMessagesForTheNextFlush() throws Exception
    {
        client.setMaxMessagesPerRequest(2);
        client.send(Map.of(TO, "+61411111111")::get, document("one"));
        client.send(Map.of(TO, "+61422222222")::get, document("two"));
        api.status = 401;
        api.answer = "{\"http_code\":401,\"response_code\":\"INVALID_CREDENTIALS\"}";
        assertFalse(client.flush());
        // the full batch is still refused, so the next message is not queued past it
        assertFalse(client.send(Map.of(TO, "+61433333333")::get, document("three")));

        api.status = 200;
        api.answer = FakeClicksendApi.SUCCESS;
        assertTrue(client.flush());
        // Index 2 because the failed flush and the refused send each recorded a request. The batch
        // that finally goes out still holds only the first two messages.
        assertEquals(2, api.requests.get(2).messages().size());
    }

    @Test
    public void answerOtherThanSuccessOrAnEmptyQueueGivesFalse() throws Exception
    {
        // Nothing queued gives false without contacting the server.
        assertFalse(client.flush());
        assertEquals(0, api.requests.size());

        client.send(Map.of(TO, "+61411111111")::get, document("one"));
        // An HTTP 200 still counts as failure when response_code is not SUCCESS.
        api.answer = "{\"http_code\":200,\"response_code\":\"INSUFFICIENT_CREDIT\"}";
        assertFalse(client.flush());
        assertEquals(1, api.requests.size());
    }
}
