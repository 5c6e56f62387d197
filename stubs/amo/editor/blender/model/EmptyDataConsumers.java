// Stand-in for the host program's type: the end of a consumer chain.
package amo.editor.blender.model;

import java.io.File;

/**
 * Consumes nothing and returns isConsumed as it is
 */
public class EmptyDataConsumers implements DataConsumers
{
    public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed)
    {
        return isConsumed;
    }
}
