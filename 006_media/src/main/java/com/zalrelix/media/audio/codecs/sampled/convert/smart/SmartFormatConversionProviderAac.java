/*
 * Encodes 16-bit signed PCM, mono or stereo, to AAC. preprocess converts samples to the platform
 * byte order when they differ from it. buildConfig resolves the requested target, checks that the
 * conversion is supported and that the encoding is AAC or ADTS AAC, and chooses a bit rate capped
 * by the encoder's maximum for the source rate and the target channel count. The encoder
 * configuration then takes sample rate and channel count from the preprocessed source.
 */
package com.zalrelix.media.audio.codecs.sampled.convert.smart;

import com.zalrelix.media.audio.AudioSystemFactory;
import com.zalrelix.media.audio.codecs.share.sampled.AudioFormats;
import com.zalrelix.media.audio.codecs.share.sampled.Encodings;
import com.zalrelix.media.audio.util.PlatformInfo;
import com.zalrelix.media.codec.audio.smart.SmartAudioEncoderConfig;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;

/**
 * AAC format conversion provider.
 */
public final class SmartFormatConversionProviderAac extends SmartConversionProvider {
    private static final Encoding aacEncoding = Encodings.getEncoding("AAC");
    private static final Encoding adtsAacEncoding = Encodings.getEncoding("ADTS_AAC");

    /**
     * Accepted sources are 16-bit signed PCM in mono (2-byte frames) or stereo (4-byte frames), in
     * either byte order, at any rate.
     */
    private static final AudioFormat[] pcmFormats = {
            new AudioFormat(pcmSignedEncoding, notSpecified, 16, 1, 2, notSpecified, false),
            new AudioFormat(pcmSignedEncoding, notSpecified, 16, 1, 2, notSpecified, true),
            new AudioFormat(pcmSignedEncoding, notSpecified, 16, 2, 4, notSpecified, false),
            new AudioFormat(pcmSignedEncoding, notSpecified, 16, 2, 4, notSpecified, true),
    };

    /**
     * The targets leave frame size, sample rate and frame rate unspecified, so only encoding,
     * sample size, channels and byte order constrain a match.
     */
    private static final AudioFormat[] aacFormats = {
            new AudioFormat(aacEncoding, notSpecified, 16, 1, notSpecified, notSpecified, false),
            new AudioFormat(aacEncoding, notSpecified, 16, 1, notSpecified, notSpecified, true),
            new AudioFormat(aacEncoding, notSpecified, 16, 2, notSpecified, notSpecified, false),
            new AudioFormat(aacEncoding, notSpecified, 16, 2, notSpecified, notSpecified, true),
    };

    public SmartFormatConversionProviderAac() {
        super(Arrays.asList(pcmFormats), Arrays.asList(aacFormats));
    }

    @Override
    protected AudioInputStream preprocess(AudioInputStream ais) {
        AudioFormat source = ais.getFormat();
        final boolean platformBigEndian = PlatformInfo.isBigEndian();
        // Samples of 8 bits or fewer have no byte order, so only wider samples whose order differs
        // from the platform are converted.
        if (source.getSampleSizeInBits() > 8
                && platformBigEndian != source.isBigEndian()) {
            AudioFormat newSource = new AudioFormat(
                    source.getEncoding(),
                    source.getSampleRate(),
                    source.getSampleSizeInBits(),
                    source.getChannels(),
                    source.getFrameSize(),
                    source.getFrameRate(),
                    platformBigEndian);
            ais = AudioSystemFactory.getDefault().getAudioInputStream(newSource, ais);
        }
        return ais;
    }

    @Override
    protected SmartAudioEncoderConfig buildConfig(AudioFormat targetFormat, AudioFormat ais) {
        // The source argument comes first here, and the target argument comes first in
        // isConversionSupported.
        AudioFormat target = resolveTargetFormat(ais, targetFormat);

        if (false == isConversionSupported(target, ais)) {
            throw new IllegalArgumentException("conversion not supported");
        }

        final Encoding targetEncoding = target.getEncoding();
        if (!targetEncoding.equals(aacEncoding) && !targetEncoding.equals(adtsAacEncoding)) {
            throw new IllegalStateException("Invalid encoding: " + targetEncoding);
        }

        final int profile = 4;
        final int inputSampleRate = (int) ais.getSampleRate();

        // The maximum depends on the preprocessed source sample rate and the resolved target
        // channel count.
        final int maxBitRate = SmartAudioEncoderConfig.getBitrateMax(4, inputSampleRate, target.getChannels());
        int bitRate = AudioFormats.getBitrate(target, maxBitRate);
        // When the target gives no bit rate, the maximum is used; any explicit value must lie in
        // 1..maxBitRate. For example, 0 or maxBitRate + 1 is rejected.
        if (bitRate == notSpecified) {
            if (SmartFormatConversionProviderAac.traceEnabled) {
                log("Bit rate is not specified. Use maximum: " + maxBitRate);
            }
            bitRate = maxBitRate;
        } else if (bitRate > maxBitRate || bitRate <= 0) {
            throw new IllegalArgumentException("Invalid required bitrate=" + bitRate + ". Maximum=" + maxBitRate);
        }

        // The channel count comes from the source format, not from the target.
        return new SmartAudioEncoderConfig(
                4,
                profile,
                bitRate,
                inputSampleRate,
                ais.getChannels(),
                0);
    }
}
