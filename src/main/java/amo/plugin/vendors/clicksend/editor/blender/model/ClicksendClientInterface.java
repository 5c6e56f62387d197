package amo.plugin.vendors.clicksend.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.MergingData;

import java.io.File;

/**
 * Interface for the Clicksend implementation
 */
public interface ClicksendClientInterface
{
    
    /**
     * Set the plugin config
     * @param config the plugin CONFIG
     */
    void setConfig(AbstractConfig config);

    /**
     * Send the current message
     * @param data
     * @param outputFile
     * @return true if the message is push into the stask
     */
    boolean send(MergingData data, File outputFile); 

    /**
     * Send all pending messages.
     * @return true if the message is sent
     */
    boolean flush(); 
}
