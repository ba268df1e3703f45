package com.zalrelix.eim.model.picture;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.media.image.ImageIOUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.util.EIMChecksum;

import java.lang.reflect.Constructor;

import javax.swing.Icon;

/**
 * Holds picture data info allow to create and load picture icons.
 */
public final class LoadablePictureData implements IEIMPictureData {

	/** Type */
	private final EIMTypePicture type;

	/** Raw data */
	private final byte[] data;

	/** Checksum calculated from raw data bytes */
	private final EIMChecksum checksum;

	/** Loaded icon of the picture */
	private Icon icon;


	/**
	 * Creates picture data
	 *
	 * Caution: when data is not null the checksum should also be defined, otherwise it is calculated from the data
	 *
	 * @param type type of the data
	 * @param data raw icon data bytes
	 * @param checksum checksum of the raw data
	 * @throws NullPointerException if type is null
	 */
	public LoadablePictureData(final EIMTypePicture type, final byte[] data, final EIMChecksum checksum) {
		// Only type is required. With null data the icon is never loaded and getIcon returns null.
		if (null == type) {
			throw new NullPointerException("type");
		}
		EIMChecksum check = checksum;
		// A missing checksum is computed from the data and a warning logged. With null data the
		// checksum stays as passed and may be null.
		if (null != data && null == check) {
			EIMLogger.getInstance().traceWarnFlagged(LogModule.PICT, "Create with valid data but with null checksum", true);
			check = EIMChecksum.createFromData(data, 1);
		}
		this.type		= type;
		// The array is kept by reference, and getData returns that same array.
		this.data		= data;
		this.checksum	= check;
	}

	public EIMTypePicture getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public EIMChecksum getChecksum() {
		return checksum;
	}

	@Override
	public String toString() {
		return "type: " + type
				+ ",  checksum: " + checksum
				+ DbgEx.toString(", data: ", data, 0, 64, 0, true);
	}

	/**
	 * Gets icon. Loads it if required. */
	public Icon getIcon() {
		// The icon is loaded lazily and cached. A failed load leaves icon null, so every call
		// tries again.
		if (null == icon && null != data) {
			icon = loadIcon();
		}
		return icon;
	}

	//////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////


	/** Loads the icon */
	private Icon loadIcon() {
		Icon result = null;
		if (null != data) {
			// The first three bytes "GIF" mark a GIF, and at least four bytes are required. If the
			// GIF loader is unavailable or returns null, the generic reader is used.
			if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
				result = loadGifIcon(data);
			}
			if (null == result) {
				try {
					result = ImageIOUtil.read(data, null);
				}
				catch (Exception e) {
					// A read failure is logged and null is returned instead of throwing.
					EIMLogger.getInstance().traceErrWithError(LogModule.PICT, "Cannot load image for ", e);
				}
			}
		}
		else {
			EIMLogger.getInstance().traceWarnFlagged(LogModule.GLOBAL, "Try to load picture without valid data " + this, true);
		}
		return result;
	}

	// ---

	/** Set once the GIF icon class cannot be used */
	private static volatile boolean gifIconUnsupported = false;

	/** Cached gif icon constructor */
	private static Constructor gifIconConstructor = null;

	/** Loads GIF icon using reflections */
	private static final synchronized Icon loadGifIcon(final byte[] dataIn) {
		Icon result = null;
		// Once the flag is set, it stays set for the life of the class and all later GIFs go to
		// the generic reader.
		if (false == gifIconUnsupported) {
			try {
				if (null == gifIconConstructor) {
					// The class is looked up reflectively so it need not be on the classpath. The
					// method is synchronized to guard the cached constructor.
					gifIconConstructor = Class.forName("com.zalrelix.utility.GIFIcon").getConstructor(byte[].class);
				}
				result = (Icon) gifIconConstructor.newInstance(new Object[]{dataIn});
			}
			catch (ClassNotFoundException e) {
				gifIconUnsupported = true;
			}
			catch (Throwable e) {
				// Any other failure, including one thrown by the constructor for a single bad
				// image, also disables the GIF path for good.
				gifIconUnsupported = true;
				EIMLogger.getInstance().traceWarn(LogModule.PICT, "Cannot use GIFIcon " + e);
			}
		}
		return result;
	}
}
