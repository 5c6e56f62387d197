// Stand-in for the host program's type: the plug-in only hands it through.
package amo.editor.blender.model;

/**
 * The list of merged records
 */
public class MergingList
{
}
