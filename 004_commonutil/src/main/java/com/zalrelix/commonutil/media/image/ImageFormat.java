package com.zalrelix.commonutil.media.image;

import com.zalrelix.commonutil.data.base.MimeType;

import java.awt.Transparency;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Kind of image: JPEG, PNG, GIF, BMP */
public enum ImageFormat {
    /**
     * Declaration order matters, because fromFormat and fromExtension return the first match. For
     * JPEG, formatIndex 0 makes "jpeg" the format name and MIME subtype, and extensionIndex 1
     * makes "jpg" the preferred file extension.
     */
    JPEG("JPEG", 0, 1, "jpeg", "jpg"),
    PNG("PNG", 0, 0, "png"),
    GIF("GIF", 0, 0, "gif"),
    BMP("BMP", 0, 0, "bmp"),
    /**
     * With no names, UNKNOWN has null extensions, pattern and MIME type. Methods check for UNKNOWN
     * before touching these fields.
     */
    UNKNOWN("Unknown", -1, -1);

    /** default */
    private static final int DEFAULT_INDEX = 1;

    /** all possible extensions, according formats in {@link javax.imageio.ImageIO} */
    private final String[] extensions;
    /** matcher for name with extensions */
    private final Pattern namePattern;
    /** formatIndex in names */
    private final int formatIndex;
    /** preferred name extension as format */
    private final int extensionIndex;
    /** name to display */
    private final String displayName;
    /** MIME type for this image format*/
    private final MimeType mimeType;

    /**
     *
     * @param display display name for image formats
     * @param formatIndex index of preferred normalized format name, i.e. 'jpeg' instead of 'jpg'
     * @param extensionIndex index of preferred extension for name of image file (may be not the same as format)
     * @param names  array of formats for this image format
     */
    private ImageFormat(final String display, final int formatIndex, final int extensionIndex, final String... names) {
        if (null == names || (names.length <= 0)) {
            this.extensions = null;
            this.namePattern = null;
            this.formatIndex = -1;
            this.extensionIndex = -1;
            this.mimeType = null;
        } else {
            this.extensions = names;

            // Only the upper bound of each index is checked.
            if (formatIndex >= names.length || extensionIndex >= names.length) {
                throw new IllegalArgumentException();
            }

            // Builds a case-insensitive pattern such as (.*)\.(jpeg|jpg)$. The names go in
            // unescaped, so they must not contain regex metacharacters. Group 1 is greedy, so
            // "a.b.jpg" yields the base "a.b".
            StringBuilder builder = new StringBuilder(16);
            builder.append("(.*)\\.(");
            for (int i = 0; i < names.length; i++) {
                builder.append(names[i]);
                if (i < (names.length - 1)) {
                    builder.append('|');
                }
            }
            builder.append(")$");
            final String nameRegexp = builder.toString();
            this.namePattern = Pattern.compile(nameRegexp, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            this.formatIndex = formatIndex;
            this.extensionIndex = extensionIndex;

            // getFormat reads extensions and formatIndex, so both must be set before this call.
            mimeType = new MimeType("image", getFormat());
        }

        // display is checked only after the other fields are set, but a null display still fails
        // construction.
        if (null == display) {
            throw new NullPointerException();
        }
        this.displayName = display;
    }

    /** @return display name for image formats */
    @Override
    public String toString() {
        return this.displayName;
    }

    /**
     * @return preferred normalized format name, i.e. 'jpeg' instead of 'jpg'
     */
    public String getFormat() {
        return (null != this.extensions) ? this.extensions[this.formatIndex] : null;
    }

    /**
     * @return true if this formatName correspond to this image format
     */
    public boolean isFormat(final String formatName) {
        if (this == UNKNOWN) {
            return false;
        }
        // Case-insensitive but not trimmed. A null formatName never matches.
        for (final String n : this.extensions) {
            if (n.equalsIgnoreCase(formatName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return preferred extension for name of image file
     * @throws IllegalStateException if format is {@link #UNKNOWN}, i.e. extension don't exist
     */
    public String getExtensionPrefer() throws IllegalStateException {
        if (this == UNKNOWN) {
            throw new IllegalStateException("Extension is undefined for format " + this);
        }
        return this.extensions[this.extensionIndex];
    }

    /**
     * Return fileName with additional preferred image file extension. If fileName already has extension
     * then it will be removed. Such as for file 'test.gif' and gif will be return 'test.gif'.
     *
     * @param fileName name of file to be adding preferred extension
     * @return formatted file name with preferred extension for this file name,
     * @throws IllegalStateException if this format is {@link #UNKNOWN},
     * i.e. this image format not supported
     */
    public String addExtensionPrefer(final String fileName) throws IllegalStateException {
        if (this == UNKNOWN) {
            throw new IllegalStateException("Cannot add extension to type " + this);
        }
        String text = fileName;
        final Matcher m = this.namePattern.matcher(text);
        // Only an extension of this format is stripped; others stay. For JPEG, "a.png" becomes
        // "a.png.jpg" and "a.JPEG" becomes "a.jpg".
        if (m.matches()) {
            text = m.group(1);
        }
        return text + '.' + this.extensions[this.extensionIndex];
    }

    /**
     * Return file with additional preferred image file extension. If fileName already has extension
     * than it will be removed. The parent directory of the file is kept.
     *
     * @param file file to be adding preferred extension
     * @return formatted file with preferred extension for this file name,
     * @throws IllegalStateException if this format {@link #UNKNOWN}
     * @exception NullPointerException if file is {@code null}
     */
    public File addExtensionPrefer(final File file) throws NullPointerException, IllegalStateException {
        if(null == file){
            throw new NullPointerException("file");
        }
        // getParent returns null for a bare name, and File(null, child) then behaves like
        // File(child).
        return new File(file.getParent(), addExtensionPrefer(file.getName()));
    }

    /**
     * Return fileName with additional image file extension if name doesn't have it,
     * if it doesn't have any supported extension, then preferred extension will be added.
     *
     * @param file file to be adding preferred extension
     * @return formatted file name with preferred extension if initial file name
     * doesn't have any other supported extension for this format
     */
    public File addExtension(final File file) throws NullPointerException {
        if(null == file){
            throw new NullPointerException("file");
        }
        // A name already ending in any extension of this format, such as "x.JPEG" for JPEG, is
        // returned unchanged.
        return (isSupportedName(file)) ? file : addExtensionPrefer(file);
    }

    /** @see #isSupportedName(java.io.File) */
    public boolean isSupportedName(final File file) {
        return (null == file) ? false : isSupportedName(file.getName());
    }

    /**
     * @param fileName as test for this image format
     * @return true if file 'fileName' with extension which correspond to this image format,
     * if it's false then {@link #addExtensionPrefer} may be place preferred for this extension
     */
    public boolean isSupportedName(final String fileName) {
        return (null == fileName) ? false : ((this != UNKNOWN) && this.namePattern.matcher(fileName).matches());
    }

    /** @return true if this image format can contain multiple frames */
    public boolean isSupportMultiFrame() {
        return (this == GIF);
    }

    /**
     * @param transparencyType transparency type to test support by this image format
     * @return true if this image format supported this transparency type
     */
    public boolean isSupportTransparency(final int transparencyType) throws IllegalArgumentException {
        // UNKNOWN returns false before the type is checked, so it never throws for an invalid
        // type.
        if (this == UNKNOWN) {
            return false;
        }
        switch (transparencyType) {
            case Transparency.OPAQUE:
                /* every known format supports opaque images */
                return true;
            case Transparency.BITMASK:
                /* PNG and GIF support bitmask transparency */
                return ((this == PNG) || (this == GIF));
            case Transparency.TRANSLUCENT: /* only PNG supports translucency */
                return (this == PNG);
            default:
                throw new IllegalArgumentException("Invalid transparency: " + transparencyType);
        }
    }

    /**
     * Null for UNKNOWN.
     */
    public MimeType getMimeType() {
        return mimeType;
    }

    /**
     * @param format format to test
     * @return true if there are such format in this enum
     */
    public static final boolean isSupportedFormat(final String format) {
        if (null == format) {
            return false;
        }
        for (final ImageFormat f : ImageFormat.values()) {
            if (f.isFormat(format)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see #fromFormatOpt(String)
     * @throws IllegalArgumentException if there are no such format in this enum
     */
    public static final ImageFormat fromFormat(final String format) throws IllegalArgumentException {
        // Null gives NullPointerException, not IllegalArgumentException. Surrounding whitespace is
        // ignored.
        if(null == format){
            throw new NullPointerException("format");
        }
        final String f = format.trim();
        for (final ImageFormat imageFormat : ImageFormat.values()) {
            if (imageFormat.isFormat(f)) {
                return imageFormat;
            }
        }
        throw new IllegalArgumentException("Unknown format: '" + f + '\'');
    }

    /**
     * @return enum which correspond format, or {@link #UNKNOWN} if not supported
     */
    public static final ImageFormat fromFormatOpt(final String format) {
        // Same lookup as fromFormat, but it never throws; null and unmatched names give UNKNOWN.
        if(null == format){
            return UNKNOWN;
        }
        final String f = format.trim();
        for (final ImageFormat imageFormat : ImageFormat.values()) {
            if (imageFormat.isFormat(f)) {
                return imageFormat;
            }
        }
        return UNKNOWN;
    }

    /**
     * @return enum which correspond extension, or {@link #UNKNOWN}
     * if extension not supported
     */
    public static final ImageFormat fromExtension(final File file) throws NullPointerException {
        if(null == file){
            throw new NullPointerException("file");
        }
        for (final ImageFormat imageFormat : ImageFormat.values()) {
            if (imageFormat != UNKNOWN) {
                if (imageFormat.isSupportedName(file)) {
                    return imageFormat;
                }
            }
        }
        return UNKNOWN;
    }

}
