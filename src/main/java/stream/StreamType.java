/*
 * Names the two streams, Video and Preview, that DeviceInfoProvider sizes and scales separately.
 */
package stream;

public enum StreamType
{
    Video,
    Preview
}
