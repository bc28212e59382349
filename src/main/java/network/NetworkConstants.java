/*
 * Default maximum body size, 1024 × 1024 = 1,048,576, which the core reports as its max body size
 * before initialize.
 */
package network;

public class NetworkConstants
{
    public static final int DEFAULT_MAX_BODY_SIZE = 1024 * 1024;
}
