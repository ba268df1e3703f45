package com.zalrelix.eim.model.picture;

import com.zalrelix.commonutil.media.image.ImageFormat;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Represents a type of the picture.
 * Indicates the inner data format description.
 */
public enum EIMTypePicture {

	/** JPEG format */
	JPEG		("JPEG", 			ImageFormat.JPEG),

	/** PNG format */
	PNG			("PNG", 			ImageFormat.PNG),

	/** GIF format */
	GIF			("GIF", 			ImageFormat.GIF),

	/** Animated GIF format */
	GIF_ANIMATED("Animated GIF", 	ImageFormat.GIF),

	/** BMP format */
	BMP			("BMP", 			ImageFormat.BMP),

	/** UNKNOWN/UNDEFINED format */
	UNKNOWN		("Unknown", 		ImageFormat.UNKNOWN);

	/** User readable name */
	private final String		name;

	/** Image format */
	private final ImageFormat	format;

	/**
	 * The name must be non-null because toString returns it. The format is stored unchecked.
	 */
	EIMTypePicture(final String nameIn, final ImageFormat formatIn) {
		format = formatIn;
		if (null == nameIn) throw new NullPointerException();
		name = nameIn;
	}

	/** Gets the format name. */
	public String getFormat() {
		return format.getFormat();
	}

	/** Gets the preferred extension for this type. */
	public String getExtensionPrefer() {
		// UNKNOWN has no extension, so this throws rather than delegating to its format.
		if (this == UNKNOWN) throw new IllegalStateException("Extension is undefined for format " + this);
		return format.getExtensionPrefer();
	}

	/** Adds the preferred extension of this type to the given path. */
	public String addExtensionPrefer(final String pathIn) {
		return format.addExtensionPrefer(pathIn);
	}

	/** Gets file with the preferred extension of this type. */
	public File addExtensionPrefer(final File file) {
		return format.addExtensionPrefer(file);
	}

	/** Returns true if the file name of source file is supported  */
	public boolean isSupportedName(final File aFile) {
		return format.isSupportedName(aFile);
	}

	/** Converts to ImageFormat */
	public ImageFormat toImageFormat() {
		return format;
	}




	/** Converts to EIMTypePicture */
	public static final EIMTypePicture fromImageFormat(final ImageFormat imageFormat) throws IllegalArgumentException, NullPointerException {
		if (null == imageFormat) {
			throw new NullPointerException("imageFormat");
		}
		for (EIMTypePicture curr : values()) {
			// The first match in declaration order wins. GIF and GIF_ANIMATED share
			// ImageFormat.GIF, so this returns GIF and never GIF_ANIMATED.
			if (curr.format.equals(imageFormat)) {
				return curr;
			}
		}
		throw new IllegalArgumentException("Unknown format: " + imageFormat);
	}

	/** Converts to LinkedHashSet of ImageFormat */
	public static final LinkedHashSet<ImageFormat> toImageFormat(final Set<EIMTypePicture> listIn) {
		if (null == listIn) throw new NullPointerException("listIn");
		// Input order is kept. Types sharing a format collapse, e.g. {GIF, GIF_ANIMATED} gives a
		// set with a single ImageFormat.GIF.
		final LinkedHashSet<ImageFormat> out = new LinkedHashSet<ImageFormat>(listIn.size());
		for (EIMTypePicture curr : listIn) {
			out.add(curr.toImageFormat());
		}
		return out;
	}

	/** Is supported format */
	public static final boolean isSupportedFormat(final String format) {
		if (null == format) throw new NullPointerException("format");
		for (EIMTypePicture curr : values()) {
			// Matching ignores case but not surrounding spaces. UNKNOWN is skipped, so its format
			// name never counts as supported.
			if (curr != UNKNOWN && curr.getFormat().equalsIgnoreCase(format)) {
				return true;
			}
		}
		return false;
	}

	/** Converts to EIMTypePicture */
	public static final EIMTypePicture fromFormat(final String formatIn) throws IllegalArgumentException {
		if (null == formatIn) throw new NullPointerException("format");
		// Unlike isSupportedFormat, surrounding whitespace is trimmed before matching.
		final String format = formatIn.trim();
		for (EIMTypePicture curr : values()) {
			if (curr != UNKNOWN && curr.getFormat().equalsIgnoreCase(format)) {
				return curr;
			}
		}
		throw new IllegalArgumentException("Unknown format: '" + format + '\'');
	}

	/** Finds the type by the file name extension, null if none matches */
	public static final EIMTypePicture fromExtension(final File fileIn) throws NullPointerException {
		if (null == fileIn) throw new NullPointerException("file");
		for (EIMTypePicture curr : values()) {
			// Returns null rather than UNKNOWN when nothing matches. GIF is tried before
			// GIF_ANIMATED, so a GIF file always maps to GIF.
			if (curr != UNKNOWN && curr.isSupportedName(fileIn)) return curr;
		}
		return null;
	}

	@Override
	public String toString() {
		// This returns the readable name, not the constant name, so valueOf(toString()) fails for
		// e.g. "Animated GIF".
		return name;
	}
}
