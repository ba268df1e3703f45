/*
 * Converts between signed PCM and the AMR_AMR_WB encoding in both directions, using one format
 * table as both the source list and the target list. For PCM input, preprocess first reduces the
 * stream to mono and then resamples it to 16000 Hz in the platform byte order, so the encoder
 * always receives mono data at that rate. buildConfig resolves a concrete target from the table,
 * picks a bit rate from the target, then from a system property, then from a fixed fallback, and
 * sets a mode flag according to whether the target is AMR. getTargetEncodings maps PCM to AMR and
 * AMR to PCM.
 */
package com.zalrelix.media.audio.codecs.sampled.convert.smart;

import com.zalrelix.media.audio.AudioSystemFactory;
import com.zalrelix.media.audio.codecs.share.AudioLogger;
import com.zalrelix.media.audio.codecs.share.sampled.AudioFormats;
import com.zalrelix.media.audio.codecs.share.sampled.Encodings;
import com.zalrelix.media.audio.util.PlatformInfo;
import com.zalrelix.media.codec.audio.smart.SmartAudioEncoderConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;

public class SmartFormatConversionProviderAmr extends SmartConversionProvider {

    private static final Encoding amrEncoding = Encodings.getEncoding("AMR_AMR_WB");
    /**
     * This is the only sample rate that preprocess passes on to the encoder.
     */
    private static final int amrSampleRate = 16000;
    
    /**
     * Lists PCM entries (16-bit mono or stereo, 8-bit mono) and mono AMR entries, each in both
     * byte orders; the table serves as both the source list and the target list.
     */
    private static final AudioFormat[] amrFormats = {
            new AudioFormat(pcmSignedEncoding, notSpecified, 16, 1, 2, notSpecified, false),
            new AudioFormat(pcmSignedEncoding, notSpecified, 16, 1, 2, notSpecified, true),
            new AudioFormat(pcmSignedEncoding, notSpecified, 8, 1, 1, notSpecified, false),
            new AudioFormat(pcmSignedEncoding, notSpecified, 8, 1, 1, notSpecified, true),
            new AudioFormat(pcmSignedEncoding, notSpecified, 16, 2, 4, notSpecified, false),
            new AudioFormat(pcmSignedEncoding, notSpecified, 16, 2, 4, notSpecified, true),
            new AudioFormat(amrEncoding, notSpecified, notSpecified, 1, notSpecified, notSpecified, false),
            new AudioFormat(amrEncoding, notSpecified, notSpecified, 1, notSpecified, notSpecified, true),
    };

    public SmartFormatConversionProviderAmr() {
        // The same list is passed for sources and targets, so the base class sees PCM and AMR on
        // both sides; getTargetEncodings narrows this to opposite-encoding pairs.
        super(Arrays.asList(amrFormats), Arrays.asList(amrFormats));
    }

    @Override
    public Encoding[] getTargetEncodings(AudioFormat sourceFormat) {
        Encoding sourceEnc = sourceFormat.getEncoding();
        List<Encoding> encodings = new LinkedList<Encoding>();
        // Each table entry whose encoding is the opposite of the source is added, and any other
        // source encoding yields emptyEncodings.
        if (sourceEnc.equals(pcmSignedEncoding)) {
            for (int i = 0; i < amrFormats.length; i++) {
                Encoding encoding = amrFormats[i].getEncoding();
                if (encoding.equals(amrEncoding)) {
                    encodings.add(encoding);
                }
            }

        } else if (sourceEnc.equals(amrEncoding)) {

            for (int i = 0; i < amrFormats.length; i++) {
                Encoding encoding = amrFormats[i].getEncoding();
                if (encoding.equals(pcmSignedEncoding)) {
                    encodings.add(encoding);
                }
            }
        }

        if (0 < encodings.size()) {
            final Encoding[] formats = new Encoding[encodings.size()];
            return encodings.toArray(formats);
        }
        return emptyEncodings;
    }
    @Override
    protected AudioInputStream preprocess(AudioInputStream ais) {
        AudioFormat source = ais.getFormat();

        final boolean platformBigEndian = PlatformInfo.isBigEndian();
        // Downmixing runs first, with rate and frame values left unspecified, so the second step
        // only has to handle rate and byte order on a mono stream.
        if (source.getChannels() != 1) {
            AudioFormat newSource = new AudioFormat(
                    source.getEncoding(),
                    notSpecified,
                    source.getSampleSizeInBits(),
                    1,
                    notSpecified,
                    notSpecified,
                    platformBigEndian);
            ais = AudioSystemFactory.getDefault().getAudioInputStream(newSource, ais);
            source = ais.getFormat();
        }
        // Resampling and byte-order conversion share one step. For example, mono 8000 Hz is
        // converted to 16000 Hz, while 16-bit mono 16000 Hz in the wrong byte order only has its
        // bytes reordered.
        if (source.getSampleRate() != amrSampleRate
                ||
                (source.getSampleSizeInBits() > 8
                        && platformBigEndian != source.isBigEndian())) {
            AudioFormat newSource = new AudioFormat(
                    source.getEncoding(),
                    amrSampleRate,
                    source.getSampleSizeInBits(),
                    1,
                    notSpecified,
                    amrSampleRate,
                    platformBigEndian);
            ais = AudioSystemFactory.getDefault().getAudioInputStream(newSource, ais);
        }
        return ais;
    }

    @Override
    protected SmartAudioEncoderConfig buildConfig(AudioFormat targetFormat, AudioFormat ais) {
        AudioFormat target = getDefaultTargetFormat(targetFormat, ais);

        if (false == isConversionSupported(target, ais)) {
            throw new IllegalArgumentException("conversion not supported");
        }

        if (traceEnabled) {
            log("Conversion supported; trying to create stream");
        }

        // Bit-rate precedence is: the target format first, then the smart.amr.bitrate system
        // property, then 23850. A property that does not parse is logged and ignored.
        int bitRate = AudioFormats.getBitrate(target, notSpecified);
        if (bitRate <= 0) {
            try {
                String val = System.getProperty("smart.amr.bitrate");
                if (null != val) {
                    bitRate = Integer.parseInt(val);
                }
            } catch (NumberFormatException e) {
                AudioLogger.traceErr("Smart", e);
            }
        }
        if (bitRate <= 0) {
            bitRate = 23850;
        }

        // The flag is 2 when the resolved target is AMR and 3 otherwise; it is passed through to
        // the encoder configuration without further use here.
        final int wbIndicator;
        if (target.getEncoding().equals(amrEncoding)) {
            wbIndicator = 2;
        } else {
            wbIndicator = 3;
        }
        return new SmartAudioEncoderConfig(
                2,
                wbIndicator,
                bitRate,
                (int) ais.getSampleRate(),
                ais.getChannels(),
                0);
    }

    /**
     * Builds a concrete target by taking the encoding from the request, sample rate and frame rate
     * from the source, and sample size, channels, frame size and byte order from the matching
     * table entry.
     */
    protected AudioFormat getDefaultTargetFormat( AudioFormat targetFormat, AudioFormat sourceFormat) {
        if (traceEnabled) {
            log("getDefaultTargetFormat: target: " + targetFormat + " source: " + sourceFormat);
        }
        AudioFormat templateFormat = null;
        // The loop does not stop at the first match, so the last matching entry in table order
        // becomes the template.
        for (AudioFormat fmt : (Collection<AudioFormat>) getTargetFormatList()) {
            if (AudioFormats.matches(targetFormat, fmt)) {
                templateFormat = fmt;
            }
        }
        if (templateFormat == null) {
            throw new IllegalArgumentException("conversion not supported");
        }
        if (traceEnabled) {
            log("New target: " + templateFormat);
        }
        // Frame rate is set to the sample rate, so for the preprocessed 16000 Hz source both
        // values are 16000.
        AudioFormat newTarget = new AudioFormat(
                targetFormat.getEncoding(),
                sourceFormat.getSampleRate(),
                templateFormat.getSampleSizeInBits(),
                templateFormat.getChannels(),
                templateFormat.getFrameSize(),
                sourceFormat.getSampleRate(),
                templateFormat.isBigEndian());
        if (traceEnabled) {
            log("Really new target: " + newTarget );
        }
        return newTarget;
    }
}
