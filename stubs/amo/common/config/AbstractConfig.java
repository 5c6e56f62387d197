// Stand-in for the host program's type: only the member that the plug-in calls.
package amo.common.config;

/**
 * The plug-in configuration handed in by the host
 */
public abstract class AbstractConfig
{
    /**
     * @param key a configuration key
     * @return its value, or null when it is not set
     */
    public abstract String getValue(String key);
}
