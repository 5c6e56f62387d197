// Stand-in for the host program's type: only the members that the plug-in has.
package amo.editor.blender.model;

/**
 * A consumer that hands each document on to the following one
 */
public interface ChainedDataConsumers extends DataConsumers
{
    DataConsumers getFollowingDataConsumer();

    void setFollowingDataConsumer(DataConsumers followingDataConsumer);
}
