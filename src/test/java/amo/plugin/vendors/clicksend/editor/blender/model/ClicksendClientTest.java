package amo.plugin.vendors.clicksend.editor.blender.model;

import static amo.plugin.vendors.clicksend.editor.blender.model.FakeClicksendApi.document;
import static amo.plugin.vendors.clicksend.editor.blender.model.FakeClicksendApi.pluginConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class ClicksendClientTest
{
    static final String TO = "amo-sms-recipient-phone";

    @Test
    public void sendsThroughTheConfiguredHttpProxy() throws Exception
    {
        try (FakeClicksendApi proxy = new FakeClicksendApi()) {
            ClicksendClient client = new ClicksendClient();
            client.setConfig(pluginConfig("apikey", "key", "apisecret", "secret", "baseurl", "http://clicksend.test/v3/",
                    "proxy.host", "127.0.0.1", "proxy.port", String.valueOf(proxy.port())));
            assertTrue(client.send(Map.of(TO, "+61411111111")::get, document("via proxy")));
            assertTrue(client.flush());

            assertEquals("http://clicksend.test/v3/sms/send", proxy.requests.get(0).uri());
        }
    }
}
