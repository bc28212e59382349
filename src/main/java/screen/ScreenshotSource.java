/*
 * Enum of the two screenshot sources, SingleFrame and Video.
 */
package screen;

public enum ScreenshotSource
{
    SingleFrame,
    Video
}
