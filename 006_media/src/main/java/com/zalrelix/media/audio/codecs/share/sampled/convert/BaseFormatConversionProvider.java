package com.zalrelix.media.audio.codecs.share.sampled.convert;

import com.zalrelix.media.audio.IAudioInputStreamFramed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.spi.FormatConversionProvider;

/**
 * A converter described by two lists of template formats: it takes a stream matching a source
 * template and gives the target templates of the encodings it offers for that source. Besides a
 * plain stream it can give the converted data one frame at a time.
 */
public abstract class BaseFormatConversionProvider extends FormatConversionProvider {

	protected static final Encoding[] emptyEncodings = new Encoding[0];
	protected static final AudioFormat[] emptyFormats = new AudioFormat[0];

	private final Collection sourceFormats;
	private final Collection targetFormats;

	public BaseFormatConversionProvider(Collection sourceFormats, Collection targetFormats) {
		this.sourceFormats = sourceFormats;
		this.targetFormats = targetFormats;
	}

	/** @return the converted stream, given one frame at a time */
	public abstract IAudioInputStreamFramed getAudioInputStreamFramed(AudioFormat targetFormat,
			AudioInputStream sourceStream);

	protected Collection getTargetFormatList() {
		return targetFormats;
	}

	private static Encoding[] encodingsOf(Collection formats) {
		final Set encodings = new LinkedHashSet();
		for (Iterator it = formats.iterator(); it.hasNext();) {
			encodings.add(((AudioFormat) it.next()).getEncoding());
		}
		return (Encoding[]) encodings.toArray(new Encoding[encodings.size()]);
	}

	@Override
	public Encoding[] getSourceEncodings() {
		return encodingsOf(sourceFormats);
	}

	@Override
	public Encoding[] getTargetEncodings() {
		return encodingsOf(targetFormats);
	}

	/** True if the format matches one of the source templates. */
	protected boolean isSourceSupported(AudioFormat sourceFormat) {
		for (Iterator it = sourceFormats.iterator(); it.hasNext();) {
			if (sourceFormat.matches((AudioFormat) it.next())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Encoding[] getTargetEncodings(AudioFormat sourceFormat) {
		return isSourceSupported(sourceFormat) ? getTargetEncodings() : emptyEncodings;
	}

	/**
	 * The target templates of the encoding, if the encoding is one that
	 * {@link #getTargetEncodings(AudioFormat)} offers for the source.
	 */
	@Override
	public AudioFormat[] getTargetFormats(Encoding targetEncoding, AudioFormat sourceFormat) {
		if (!Arrays.asList(getTargetEncodings(sourceFormat)).contains(targetEncoding)) {
			return emptyFormats;
		}
		final List formats = new ArrayList();
		for (Iterator it = targetFormats.iterator(); it.hasNext();) {
			final AudioFormat format = (AudioFormat) it.next();
			if (format.getEncoding().equals(targetEncoding)) {
				formats.add(format);
			}
		}
		return (AudioFormat[]) formats.toArray(new AudioFormat[formats.size()]);
	}

	/**
	 * Converts to the first target template of the encoding, completed from the source.
	 */
	@Override
	public AudioInputStream getAudioInputStream(Encoding targetEncoding, AudioInputStream sourceStream) {
		final AudioFormat[] formats = getTargetFormats(targetEncoding, sourceStream.getFormat());
		if (formats.length == 0) {
			throw new IllegalArgumentException("conversion not supported: " + sourceStream.getFormat()
					+ " to " + targetEncoding);
		}
		return getAudioInputStream(resolveTargetFormat(sourceStream.getFormat(), formats[0]),
				sourceStream);
	}

	/**
	 * The target with its NOT_SPECIFIED sample rate, sample size and channels taken from the
	 * source; the other fields and the properties stay as the target has them.
	 */
	protected static AudioFormat resolveTargetFormat(AudioFormat sourceFormat, AudioFormat targetFormat) {
		return new AudioFormat(targetFormat.getEncoding(),
				targetFormat.getSampleRate() == AudioSystem.NOT_SPECIFIED
						? sourceFormat.getSampleRate() : targetFormat.getSampleRate(),
				targetFormat.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED
						? sourceFormat.getSampleSizeInBits() : targetFormat.getSampleSizeInBits(),
				targetFormat.getChannels() == AudioSystem.NOT_SPECIFIED
						? sourceFormat.getChannels() : targetFormat.getChannels(),
				targetFormat.getFrameSize(), targetFormat.getFrameRate(), targetFormat.isBigEndian(),
				targetFormat.properties());
	}
}
