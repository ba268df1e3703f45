package com.zalrelix.media.codec.audio.smart;

/**
 * Settings of a smart audio encoder: codec, profile (or the wide band indicator of AMR), bit rate,
 * sample rate, channels and codec options.
 */
public class SmartAudioEncoderConfig {
    public static final int CODEC_AMR = 2;
    public static final int CODEC_AAC = 4;

    /** AMR-WB mode 8, the highest rate of the codec. */
    private static final int AMR_WB_MAX_BITRATE = 23850;
    /** An AAC frame of 1024 samples holds at most 6144 bits per channel. */
    private static final int AAC_MAX_BITS_PER_SAMPLE = 6;

    private final int codec;
    private final int profile;
    private final int bitRate;
    private final int sampleRate;
    private final int channels;
    private final int options;

    public SmartAudioEncoderConfig(int codec, int profile, int bitRate, int sampleRate, int channels,
            int options) {
        this.codec = codec;
        this.profile = profile;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.options = options;
    }

    /**
     * The highest bit rate the codec gives for the sample rate and channels, e.g. AAC at 44100 Hz
     * stereo gives 529200.
     */
    public static int getBitrateMax(int codec, int sampleRate, int channels) {
        switch (codec) {
        case CODEC_AMR:
            return AMR_WB_MAX_BITRATE;
        case CODEC_AAC:
            return AAC_MAX_BITS_PER_SAMPLE * sampleRate * channels;
        default:
            throw new IllegalArgumentException("Unknown codec " + codec);
        }
    }

    @Override
    public String toString() {
        return "codec=" + codec + " profile=" + profile + " bitRate=" + bitRate + " sampleRate="
                + sampleRate + " channels=" + channels + " options=" + options;
    }
}
