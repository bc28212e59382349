package com.jalvibex.library;

/**
 * The frame size that the Unity side reports; both sides read 0 until it does.
 */
public class JalvibexUnityAdapter
{
    private static volatile int frameWidth;
    private static volatile int frameHeight;

    public static void setFrameSize(int width, int height)
    {
        frameWidth = width;
        frameHeight = height;
    }

    public static int getFrameWidth()
    {
        return frameWidth;
    }

    public static int getFrameHeight()
    {
        return frameHeight;
    }
}
