package amo.plugin.vendors.clicksend.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.ChainedDataConsumers;
import amo.editor.blender.model.DataConsumers;
import amo.editor.blender.model.EmptyDataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingConfigurable;
import amo.editor.blender.model.MergingData;
import amo.editor.blender.model.MergingList;

import java.io.File;

/**
 * The Clicksend data consumer of the AMO/EditBlender process. 
 * This class transform the MergingData params into a Clicksend Message.
 * Messages are queued and sent in batches; the pending ones are sent when the list is consumed.
 * 
 * 
 */
public class WsDataConsumer implements ChainedDataConsumers, ListConsumers, MergingConfigurable
{
    /**
     * Base URL of the ClickSend API, the same of {@link ClicksendClient#CLICKSEND_API_BASEURL}
     */
    public static final String CLICKSEND_API_BASEURL = "https://rest.clicksend.com/v3/";
    
    /**
     * Namespace of the reserved properties of the plugin
     */
    public static final String CONFIG_KEY_NAMESPACE = "model.DataConsumers.clicksend.webservice.";

    
    /**
     * Properties Key for API KEY, to acceed to ClickSend API
     */
    public static final String CONFIG_KEY_API_KEY = CONFIG_KEY_NAMESPACE + "apikey";
    /**
     * Properties name API Secret, to acceed to ClickSend API
     */
    public static final String CONFIG_KEY_API_SECRET = CONFIG_KEY_NAMESPACE + "apisecret";    

    /**
     * Properties Key for the API base URL, with its trailing slash; CLICKSEND_API_BASEURL when empty
     */
    public static final String CONFIG_KEY_BASEURL = CONFIG_KEY_NAMESPACE + "baseurl";
    
    /**
     * Properties Key for the proxy host
     */
    public static final String CONFIG_KEY_PROXY_HOST = CONFIG_KEY_NAMESPACE + "proxy.host";    

    /**
     * Properties Key for the proxy port
     */
    public static final String CONFIG_KEY_PROXY_PORT = CONFIG_KEY_NAMESPACE + "proxy.port";    
    
    /**
     * Properties Key for the custom id
     */     
    public static final String CONFIG_KEY_CUSTOMID = CONFIG_KEY_NAMESPACE + "customid"; 
    

    /**
     * Plugin Http client and proxy configuration.
     */
    protected AbstractConfig config;    
    /**
     * Created by init(), and null until setConfig() has been called.
     */
    protected ClicksendClientInterface clicksendClient;
    
    /**
     * The next consumer of the chain
     */
    protected DataConsumers followingDataConsumer = new EmptyDataConsumers();

    /**
     * Method getFollowingDataConsumer.
     * 
     */
    public DataConsumers getFollowingDataConsumer()
    {
        return followingDataConsumer;
    }

    /**
     * Method setFollowingDataConsumer.
     * Chain Following consumer.
     * @param followingDataConsumer
     * 
     */
    public void setFollowingDataConsumer(DataConsumers followingDataConsumer)
    {        
        this.followingDataConsumer = followingDataConsumer;
    }    

    
    /**
     * {@inheritDoc}
     */
    public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed)
    {
        // Unconsumed documents are not queued and are passed straight down the chain.
        if (!isConsumed) {
            return followingDataConsumer.setConsumed(data, outputFile, isConsumed);
        }
        
        // Send the filled document as an SMS through Clicksend
        isConsumed &= clicksendClient.send(data, outputFile);
        
        // isConsumed was combined with send(), which only queues. True means the message was
        // queued, not delivered; delivery is reported at list level.
        return followingDataConsumer.setConsumed(data, outputFile, isConsumed);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setConsumed(MergingList list, File outputFolder, boolean isConsumed)
    {
        // Send all queued messages through Clicksend
        if (isConsumed) {
            // Posts the remaining queue. An empty queue also yields false.
            isConsumed &= clicksendClient.flush();
        }
        
        // The list-level call is forwarded only to a ListConsumers; otherwise this result is
        // returned as is.
        if(followingDataConsumer instanceof ListConsumers) {
            return ((ListConsumers)followingDataConsumer).setConsumed(list, outputFolder, isConsumed);
        }
        return isConsumed;
    }

    public AbstractConfig getConfig()
    {
        return config;
    }

    /**
     * Method setConfig.
     * @param config the plugin config passed from Editblender
     */
    public void setConfig(AbstractConfig config)
    {
        this.config = config;
        // init() creates the client only once and hands it every config.
        init();
    }
    
    /**
     * Creates the Clicksend client on the first call, and configures it on each call
     */
    public void init()
    {
        // Guards against recreating the client, which would drop its queued messages.
        if(null == clicksendClient) {  
            clicksendClient = new ClicksendClient();
        }
        clicksendClient.setConfig(this.config);
    }

}
