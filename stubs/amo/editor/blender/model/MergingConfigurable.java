// Stand-in for the host program's type: only the member that the plug-in calls.
package amo.editor.blender.model;

import amo.common.config.AbstractConfig;

/**
 * A part that takes the plug-in configuration from the host
 */
public interface MergingConfigurable
{
    void setConfig(AbstractConfig config);
}
