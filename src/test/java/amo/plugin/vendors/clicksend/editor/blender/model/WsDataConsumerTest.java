package amo.plugin.vendors.clicksend.editor.blender.model;

import static amo.plugin.vendors.clicksend.editor.blender.model.FakeClicksendApi.basicAuth;
import static amo.plugin.vendors.clicksend.editor.blender.model.FakeClicksendApi.document;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amo.editor.blender.model.MergingList;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WsDataConsumerTest
{
    static final String TO = "amo-sms-recipient-phone", FROM = "amo-sms-emitter-phone", CUSTOM_ID = "amo-custom-id";
    static final String SOURCE = "EditBlender Clicksend plugin";

    @Test
    public void sendsMergedDocumentsAsSms() throws Exception
    {
        try (FakeClicksendApi api = new FakeClicksendApi()) {
            WsDataConsumer consumer = new WsDataConsumer();
            consumer.setConfig(api.config("key", "secret"));

            assertTrue(consumer.setConsumed(Map.of(TO, "+61411111111", FROM, "+61400000000",
                    CUSTOM_ID, "{\"cid\":\"C7\"}")::get, document("Hello Alice"), true));
            assertTrue(consumer.setConsumed(Map.of(TO, "+61422222222")::get, document("Hello\nBob"), true));
            assertTrue(consumer.setConsumed(new MergingList(), null, true));

            assertEquals(2, api.requests.size());
            assertEquals(Map.of("to", "+61411111111", "from", "+61400000000", "custom_string", "C7",
                    "body", "Hello Alice", "source", SOURCE), api.requests.get(0).messages().get(0));
            assertEquals(Map.of("to", "+61422222222", "body", "Hello\nBob", "source", SOURCE),
                    api.requests.get(1).messages().get(0));
            assertEquals(basicAuth("key", "secret"), api.requests.get(0).authorization());
        }
    }

    @Test
    public void newConfigReachesTheClientAfterPendingMessagesGoOut() throws Exception
    {
        try (FakeClicksendApi api = new FakeClicksendApi()) {
            WsDataConsumer consumer = new WsDataConsumer();
            consumer.setConfig(api.config("key-a", "secret-a"));
            assertTrue(consumer.setConsumed(Map.of(TO, "+61411111111")::get, document("under A"), true));
            consumer.setConfig(api.config("key-b", "secret-b"));
            assertTrue(consumer.setConsumed(Map.of(TO, "+61422222222")::get, document("under B"), true));
            assertTrue(consumer.setConsumed(new MergingList(), null, true));

            assertEquals(List.of(basicAuth("key-a", "secret-a"), basicAuth("key-b", "secret-b")),
                    api.requests.stream().map(FakeClicksendApi.Request::authorization).toList());
        }
    }
}
