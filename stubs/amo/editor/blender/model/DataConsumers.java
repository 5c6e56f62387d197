// Stand-in for the host program's type: only the member that the plug-in calls.
package amo.editor.blender.model;

import java.io.File;

/**
 * Consumer of each merged document
 */
public interface DataConsumers
{
    boolean setConsumed(MergingData data, File outputFile, boolean isConsumed);
}
