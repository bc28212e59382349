/*
 * Reports the metrics cache as enabled; the answer is always true.
 */
package common;

public class CacheSettings
{
    public static boolean isMetricsCacheEnabled()
    {
        return true;
    }
}
