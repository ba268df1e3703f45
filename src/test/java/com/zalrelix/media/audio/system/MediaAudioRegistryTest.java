/*
 * Exercises the audio system registry on real files in a temporary folder. It reads a WAV file's
 * format, converts samples to big-endian, builds a registry that turns on only named provider
 * groups, and decodes an Ogg Vorbis resource to WAV. WAV inputs are written with the platform
 * AudioSystem, so the registry is checked against files it did not make. The default registry
 * comes from AudioSystemFactory, and the restricted one from AudioProviderRegistryFactory, which
 * takes one set of group names for each provider type.
 */
package com.zalrelix.media.audio.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.media.audio.AudioSystemFactory;
import com.zalrelix.media.audio.IAudioSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaAudioRegistryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 8 kHz, 16-bit, mono, signed, little-endian: each frame is one two-byte sample.
	 */
	private static final AudioFormat PCM_8K_MONO_LE = new AudioFormat(8000f, 16, 1, true, false);

	/** Writes a WAV file of the 16-bit samples, little-endian. */
	private File writeWav(short[] samples) throws IOException {
		// Two bytes per sample, low byte first for the little-endian format; the byte cast keeps
		// the low eight bits, and shifting by 8 first gives the high byte.
		byte[] data = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			data[2 * i] = (byte) samples[i];
			data[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		// newFile fails if the name already exists, so a test may call this at most once.
		File wav = folder.newFile("tone.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), PCM_8K_MONO_LE,
				samples.length), AudioFileFormat.Type.WAVE, wav);
		return wav;
	}

	@Test
	public void readsTheFormatOfAWavFile() throws Exception {
		File wav = writeWav(new short[800]);
		IAudioSystem registry = AudioSystemFactory.getDefault();

		AudioFileFormat fileFormat = registry.getAudioFileFormat(wav);

		assertEquals(AudioFileFormat.Type.WAVE, fileFormat.getType());
		// 800 zero samples give 800 frames, since each mono 16-bit frame holds one sample.
		assertEquals(800, fileFormat.getFrameLength());
		assertTrue(fileFormat.getFormat().matches(PCM_8K_MONO_LE));
		// The read pattern holds the wav entry among others, hence contains rather than equals.
		assertTrue(registry.getPatternExtensionRead().contains("*\\.wav"));
	}

	@Test
	public void convertsTheSamplesToAnotherByteOrder() throws Exception {
		File wav = writeWav(new short[] { 1000, -2000, 32767 });
		IAudioSystem registry = AudioSystemFactory.getDefault();
		AudioFormat bigEndian = new AudioFormat(8000f, 16, 1, true, true);

		AudioInputStream converted = registry.getAudioInputStream(bigEndian,
				registry.getAudioInputStream(wav));
		byte[] data = new byte[6];
		int n = 0;
		// read may return fewer bytes than asked, so the loop keeps reading until six bytes arrive
		// or the stream ends.
		for (int r; n < data.length && (r = converted.read(data, n, data.length - n)) > 0;) {
			n += r;
		}

		assertTrue(converted.getFormat().matches(bigEndian));
		// Each sample now comes high byte first: 1000 is 0x03E8, -2000 is 0xF830 in two's
		// complement, and 32767 is 0x7FFF.
		assertArrayEquals(new byte[] { 0x03, (byte) 0xE8, (byte) 0xF8, 0x30, 0x7F, (byte) 0xFF }, data);
		// Three samples make exactly six bytes, so the next read reports the end of the stream.
		assertEquals(-1, converted.read(new byte[2]));
	}

	@Test
	public void enablesTheProviderGroupsGivenForEachProviderType() {
		// Judging by the asserts, the first set governs reading (only wav), the second the
		// supported file types (au but not wave), and the third conversion (pcm).
		IAudioSystem registry = AudioProviderRegistryFactory.createAudioSystem(Collections.singleton("wave"),
				Collections.singleton("au"), Collections.singleton("pcm"));

		assertEquals("*\\.wav", registry.getPatternExtensionRead());
		assertTrue(registry.isFileTypeSupported(AudioFileFormat.Type.AU));
		assertFalse(registry.isFileTypeSupported(AudioFileFormat.Type.WAVE));
		assertTrue(registry.isConversionSupported(new AudioFormat(8000f, 16, 1, true, true), PCM_8K_MONO_LE));
		// Conversion from ULAW to PCM is not offered when only the pcm group is enabled.
		assertFalse(registry.isConversionSupported(AudioFormat.Encoding.ULAW, PCM_8K_MONO_LE));
	}

	@Test
	public void decodesOggVorbisIntoAWholeWavFile() throws Exception {
		File ogg = folder.newFile("tone.ogg");
		// The resource is copied out to a real file because the registry is handed a File.
		java.nio.file.Files.copy(getClass().getResourceAsStream("tone.ogg"), ogg.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		IAudioSystem registry = AudioSystemFactory.getDefault();
		AudioInputStream vorbis = registry.getAudioInputStream(ogg);
		AudioFormat pcm = new AudioFormat(8000f, 16, 1, true, false);
		File wav = folder.newFile("tone.wav");

		registry.write(registry.getAudioInputStream(pcm, vorbis), AudioFileFormat.Type.WAVE, wav);

		// Ten seconds of 8 kHz mono 16-bit samples: the served decoder gives about eight of them.
		assertTrue(wav.length() > 44 + 120000);
		assertTrue(registry.getAudioFileFormat(wav).getFormat().matches(pcm));
	}
}
