// Stand-in for the host program's type: only the member that the plug-in calls.
package amo.editor.blender.model;

/**
 * The variables of one merged record
 */
public interface MergingData
{
    /**
     * @param varName the variable name
     * @return its value, or null when the record has no such variable
     */
    Object extractVarData(String varName);
}
