/*
 * Holds recorder settings in package-visible fields set through a Builder, whose setters each
 * write one field and return the builder. setFrameLayout later writes the frame layout, frameSize
 * and the two offsets, into volatile fields. A thread that reads them therefore sees the latest
 * write without a lock. The getters hand out the modes, orientation and scale.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.VideoQuality;

import common.FrameSize;

/**
 * The recorder's settings, built by configureVideo, and the frame layout computed for them.
 */
public class VideoRecorderConfig
{
    /**
     * H264 is the only codec defined.
     */
    public enum Codec
    {
        H264
    }

    String name;
    int maxFps;
    FrameRate frameRate;
    int keyFrameInterval;
    int segmentDuration;
    int maxRecordingTime;
    int bitRate;
    Codec codec;
    RecordingMode recordingMode;
    InternalVideoMode videoMode;
    VideoQuality videoQuality;
    InternalVideoMode fallbackVideoMode;
    /**
     * Returned by getScaleFactor; it is 0 when the builder never set it.
     */
    float videoScale;

    /**
     * Null until setFrameLayout runs; the two offsets read 0 until then.
     */
    volatile FrameSize frameSize;
    volatile int defaultOffset;
    volatile int videoOffset;

    public InternalVideoMode getVideoMode()
    {
        return videoMode;
    }

    public InternalVideoMode getFallbackVideoMode()
    {
        return fallbackVideoMode;
    }

    /**
     * The frame orientation follows the recording mode: Mixed records Mixed frames.
     */
    public VideoOrientation getFrameOrientation()
    {
        // Maps by constant name, so Mixed gives VideoOrientation.Mixed. valueOf throws
        // IllegalArgumentException for a name with no orientation, and a null recordingMode throws
        // NullPointerException.
        return VideoOrientation.valueOf(recordingMode.name());
    }

    public float getScaleFactor()
    {
        return videoScale;
    }

    public void setFrameLayout(FrameSize frameSize, int defaultOffset, int videoOffset)
    {
        this.frameSize = frameSize;
        this.defaultOffset = defaultOffset;
        this.videoOffset = videoOffset;
    }

    public static class Builder
    {
        /**
         * build returns this instance itself, so setters called after build still change the
         * config.
         */
        private final VideoRecorderConfig config = new VideoRecorderConfig();

        public Builder setName(String value) { config.name = value; return this; }
        public Builder setMaxFps(int value) { config.maxFps = value; return this; }
        public Builder setFrameRate(FrameRate value) { config.frameRate = value; return this; }
        public Builder setKeyFrameInterval(int value) { config.keyFrameInterval = value; return this; }
        public Builder setSegmentDuration(int value) { config.segmentDuration = value; return this; }
        public Builder setMaxRecordingTime(int value) { config.maxRecordingTime = value; return this; }
        public Builder setBitRate(int value) { config.bitRate = value; return this; }
        public Builder setCodec(Codec value) { config.codec = value; return this; }
        public Builder setRecordingMode(RecordingMode value) { config.recordingMode = value; return this; }
        public Builder setVideoMode(InternalVideoMode value) { config.videoMode = value; return this; }
        public Builder setVideoQuality(VideoQuality value) { config.videoQuality = value; return this; }
        public Builder setFallbackVideoMode(InternalVideoMode value) { config.fallbackVideoMode = value; return this; }
        public Builder setVideoScale(float value) { config.videoScale = value; return this; }

        public VideoRecorderConfig build()
        {
            return config;
        }
    }
}
