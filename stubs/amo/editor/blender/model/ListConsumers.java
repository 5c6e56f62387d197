// Stand-in for the host program's type: only the member that the plug-in calls.
package amo.editor.blender.model;

import java.io.File;

/**
 * Consumer called once at the end of the merged list
 */
public interface ListConsumers
{
    boolean setConsumed(MergingList list, File outputFolder, boolean isConsumed);
}
