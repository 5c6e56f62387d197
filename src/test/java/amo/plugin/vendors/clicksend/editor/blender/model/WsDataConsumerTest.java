/*
 * Tests WsDataConsumer as the host drives it. It gets one setConsumed call per merged document,
 * with a record lookup and an output file. A final setConsumed call with the MergingList sends
 * what is still queued and gives the overall result. Each test configures it against the fake
 * server with key/secret. The tests check how record variables become message fields, and that
 * documents with no recipient or no output file are refused. They also check that a config change
 * does not touch messages already queued, and that every call is handed on to a following
 * consumer.
 */
package amo.plugin.vendors.clicksend.editor.blender.model;

import static amo.plugin.vendors.clicksend.editor.blender.model.FakeClicksendApi.basicAuth;
import static amo.plugin.vendors.clicksend.editor.blender.model.FakeClicksendApi.document;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amo.editor.blender.model.DataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingData;
import amo.editor.blender.model.MergingList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class WsDataConsumerTest
{
    /**
     * Variable names the consumer reads from each record: recipient, sender and custom id.
     */
    static final String TO = "amo-sms-recipient-phone", FROM = "amo-sms-emitter-phone", CUSTOM_ID = "amo-custom-id";
    /**
     * Every message is expected to carry this text in its source field.
     */
    static final String SOURCE = "EditBlender Clicksend plugin";

    @Rule
    public final FakeClicksendApi api = new FakeClicksendApi();
    WsDataConsumer consumer = new WsDataConsumer();

    @Before
    public void configure()
    {
        consumer.setConfig(api.config("key", "secret"));
    }

    @Test
    public void sendsMergedDocumentsAsSms() throws Exception
    {
        assertTrue(consumer.setConsumed(Map.of(TO, "+61411111111", FROM, "+61400000000",
                CUSTOM_ID, "{\"cid\":\"C7\"}")::get, document("Hello Alice"), true));
        assertTrue(consumer.setConsumed(Map.of(TO, "+61422222222")::get, document("Gr\u00fc\u00dfe\nBob"), true));
        // The list call is what makes pending messages go out; it returns true here because both
        // posts succeed.
        assertTrue(consumer.setConsumed(new MergingList(), null, true));

        // Each document ends up in its own request, read as messages().get(0).
        assertEquals(2, api.requests.size());
        // The custom id {"cid":"C7"} becomes custom_string "C7", the object's cid value. The
        // emitter becomes "from".
        assertEquals(Map.of("to", "+61411111111", "from", "+61400000000", "custom_string", "C7",
                "body", "Hello Alice", "source", SOURCE), api.requests.get(0).messages().get(0));
        // The second record has no emitter or custom id, so those fields are absent. The umlauts,
        // the ß and the newline reach the request unchanged.
        assertEquals(Map.of("to", "+61422222222", "body", "Gr\u00fc\u00dfe\nBob", "source", SOURCE),
                api.requests.get(1).messages().get(0));
        assertEquals(basicAuth("key", "secret"), api.requests.get(0).authorization());
    }

    @Test
    public void newConfigReachesTheClientAfterPendingMessagesGoOut() throws Exception
    {
        assertTrue(consumer.setConsumed(Map.of(TO, "+61411111111")::get, document("under A"), true));
        // Swapped between two queued documents. The expected order below means the first message
        // still goes out with the old credentials.
        consumer.setConfig(api.config("key-b", "secret-b"));
        assertTrue(consumer.setConsumed(Map.of(TO, "+61422222222")::get, document("under B"), true));
        assertTrue(consumer.setConsumed(new MergingList(), null, true));

        assertEquals(List.of(basicAuth("key", "secret"), basicAuth("key-b", "secret-b")),
                api.requests.stream().map(FakeClicksendApi.Request::authorization).toList());
    }

    @Test
    public void documentWithoutRecipientOrOutputFileIsNotQueued() throws Exception
    {
        // An empty recipient refuses the document even when an emitter is given.
        assertFalse(consumer.setConsumed(Map.of(TO, "", FROM, "+61400000000")::get, document("no phone"), true));
        // An output file that does not exist is refused.
        assertFalse(consumer.setConsumed(Map.of(TO, "+61411111111")::get, new File("no-such-output.txt"), true));
        // With nothing queued, the list call gives false and posts nothing, so no request is ever
        // made.
        assertFalse(consumer.setConsumed(new MergingList(), null, true));
        assertEquals(0, api.requests.size());
    }

    @Test
    public void emptyEmitterAndCustomIdThatIsNoJsonObjectAreLeftOut() throws Exception
    {
        // "A1" is not a JSON object, so no custom_string is sent. The empty emitter gives no
        // "from".
        assertTrue(consumer.setConsumed(Map.of(TO, "+61411111111", FROM, "", CUSTOM_ID, "A1")::get, document("Hi"), true));
        assertTrue(consumer.setConsumed(new MergingList(), null, true));
        assertEquals(Map.of("to", "+61411111111", "body", "Hi", "source", SOURCE), api.requests.get(0).messages().get(0));
    }

    /**
     * A following consumer that records each flag it gets
     */
    static class Following implements DataConsumers, ListConsumers
    {
        /**
         * One entry per call, for documents and the list alike, in call order. Each call returns
         * the flag it was given.
         */
        final List<Boolean> flags = new ArrayList<>();

        public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed)
        {
            flags.add(isConsumed);
            return isConsumed;
        }

        public boolean setConsumed(MergingList list, File outputFolder, boolean isConsumed)
        {
            flags.add(isConsumed);
            return isConsumed;
        }
    }

    @Test
    public void chainGetsUnconsumedDocumentsAndTheListResult() throws Exception
    {
        Following following = new Following();
        consumer.setFollowingDataConsumer(following);

        // A document passed as not consumed is not sent and gives false. It is still handed on
        // with false.
        assertFalse(consumer.setConsumed(Map.of(TO, "+61411111111")::get, document("not consumed"), false));
        assertTrue(consumer.setConsumed(Map.of(TO, "+61422222222")::get, document("consumed"), true));
        assertTrue(consumer.setConsumed(new MergingList(), null, true));

        // Flags for the unconsumed document, the consumed one, and then the list result.
        assertEquals(List.of(false, true, true), following.flags);
        // Only the consumed document was posted.
        assertEquals(1, api.requests.size());
    }
}
