package com.zalrelix.eim.picture;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.media.image.ImageIOUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.picture.EIMTypePicture;

import java.io.IOException;

import javax.swing.Icon;

/**
 * Represents pure data of an EIM picture.
 * Allows to create Icon for this data.
 */
public final class EIMPictureData {

	/** Log channel */
	private static final EIMLogger log = EIMLogger.getInstance();

	/** Indicates that tracing is on */
	private static final boolean traceOn = log.canLogInfo(LogModule.PICT);


	/** Type */
	private final EIMTypePicture type;

	/** Raw data */
	private final byte[] data;


	/**
	 * Creates the data
	 *
	 * @param typeIn type of data
	 * @param dataIn raw bytes of the icon data
	 * @throws NullPointerException if some of given arguments are null
	 */
	public EIMPictureData(final EIMTypePicture typeIn, final byte[] dataIn) {
		// Both arguments are required, so data is never null after construction.
		if (null == typeIn) throw new NullPointerException("type");
		if (null == dataIn) throw new NullPointerException("data");
		this.type = typeIn;
		// The array is kept by reference, and getData returns that same array.
		this.data = dataIn;
	}


	/** Gets type */
	public EIMTypePicture getType() {
		return type;
	}

	/** Gets data */
	public byte[] getData() {
		return data;
	}


	/** Loads the data as an icon. Throws IOException on failure */
	public Icon loadAsIcon() throws IOException {
		if (null == data) {
			throw new IllegalStateException("Try to load picture without data " + this);
		}
		final Icon img = ImageIOUtil.read(data, null);
		if (traceOn) log.traceInfo(LogModule.PICT, "Loaded iconL " + img);
		return img;
	}

	/** Loads the data as an icon. Logs failures and returns null instead of throwing */
	public Icon loadAsIconSilent() {
		if (null == data) {
			log.traceWarnFlagged(LogModule.PICT, "Try to load picture without data " + this, true);
			return null;
		}
		Icon result = null;
		try {
			// Only IOException is turned into a warning. Runtime exceptions from loading still
			// propagate.
			result = loadAsIcon();
		}
		catch (IOException e) {
			log.traceWarnWithError(LogModule.PICT, "Cannot load picture " + this, e);
		}
		return result;
	}

	@Override
	public String toString() {
		// Only the first 32 bytes are dumped, so large pictures stay readable in the log.
		return DbgEx.toString(
				"type: " + type + ", data: size=" + data.length,
				data, 0, 32, 0, true);
	}
}
