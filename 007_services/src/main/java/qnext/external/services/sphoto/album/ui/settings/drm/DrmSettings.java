/*
 * Holds DRM options (whether DRM is on, a size step from a fixed table, and a watermark flag and
 * text) and moves them between XML attributes and a ThumbnailHost panel. update(true) copies the
 * panel into the fields and update(false) pushes the fields back to it; both need setSource to
 * have been called first. getSize and getPreviewSize turn the stored step into pixels.
 */
package qnext.external.services.sphoto.album.ui.settings.drm;

import java.awt.Dimension;
import java.awt.Image;

import org.w3c.dom.Element;

import qnext.external.services.common.xml.XmlSerializable;
import qnext.external.services.sphoto.thumbnail.view.ThumbnailHost;
import qnext.services.api.BaseAPI;

public class DrmSettings extends XmlSerializable {
	/**
	 * Size steps in pixels, and the last entry means no limit. getSize and getPreviewSize return
	 * copies, so callers never change the table.
	 */
	private static final Dimension sizeArray[] = new Dimension[] { //
	new Dimension(640, 480), // 0
			new Dimension(800, 600), //1
			new Dimension(1024, 768), //2
			new Dimension(1280, 1024), //3
			new Dimension(1600, 1200), //4
			new Dimension(Integer.MAX_VALUE, //
					Integer.MAX_VALUE) // 5
	};

	private static final int NO_SIZE_LIMIT = sizeArray.length - 1;
	private static final int defaultSize = 1;
	/**
	 * Positions 0 to 3 are numeric attributes and position 4 is the watermark text; readFrom and
	 * writeTo index by this order.
	 */
	private static final String[] kAttrNames = new String[] {
			"DRMEnabled",
			qnext.external.services.sphoto.drm.DrmSettings.getInstance().qualitySliderKey,
			"OriginalDownloadForbidden",
			"WatermarkEnabled",
			qnext.external.services.sphoto.drm.DrmSettings.getInstance().watermarkTextFieldKey
	};
	public static final String ELEMENT_NAME = "DRMConfiguration";

	transient private ThumbnailHost source;

	private int sizeIndex = 1;
	private boolean drmEnabled;

	private boolean watermarkEnabled;
	private String watermarkText = "";

	public DrmSettings(BaseAPI drm) {
	}

	public DrmSettings() {
	}

	public boolean isDrmEnabled() {
		return drmEnabled;
	}

	public Dimension getSize() {
		// With DRM off the no-limit entry is used. For example, DRM on with step 2 gives 1024x768.
		final int index = (drmEnabled ? this.sizeIndex : NO_SIZE_LIMIT);
		return new Dimension(sizeArray[index]);
	}

	final public Dimension getPreviewSize() {
		// Not resizable means DRM is off or the step is 5; the preview then falls back to step 1,
		// which is 800x600.
		return isResizable() ? getSize() : new Dimension(sizeArray[defaultSize]);
	}

	public boolean isResizable() {
		return drmEnabled && (sizeIndex < NO_SIZE_LIMIT);
	}

	public boolean isDrmActive() {
		return drmEnabled;
	}

	public String getWatermark() {
		if (drmEnabled && watermarkEnabled) {
			throw new IllegalStateException("Not implemented");
		}

		return null;
	}

	public Image getWatermarkImage() {
		if (drmEnabled && watermarkEnabled) {
			throw new IllegalStateException("Not implemented");
		}

		return null;
	}

	public void update(boolean isStore) {
		if (isStore) {
			this.drmEnabled = source.isLoaded();
			this.sizeIndex = source.getThumbSize();
			this.watermarkEnabled = source.isSelected();
			this.watermarkText = source.getKey();
		} else {
			this.source.setSelectionEnabled(drmEnabled);
			this.source.setThumbSize(sizeIndex);
			this.source.setLabelVisible(watermarkEnabled);
			this.source.setKey(watermarkText);
		}
	}

	public void readFrom(Element packElement) {
		if (packElement == null) {
			return;
		}

		final int[] values = new int[4];
		int index = 0;

		// A missing or non-numeric attribute fails to parse and leaves -1, which means not given.
		for (; index < values.length; ++index) {
			values[index] = -1;
			final String attributeValue = packElement.getAttribute(kAttrNames[index]);

			if (attributeValue != null) {
				try {
					values[index] = Integer.parseInt(attributeValue);
				}
				catch (NumberFormatException e) {
					// keeps -1
				}
			}
		}

		// the attribute after the numeric ones holds the watermark text
		{
			// After the loop, index is 4, which is the text attribute.
			final String sizeValue = packElement.getAttribute(kAttrNames[index]);
			if (sizeValue != null) {
				watermarkText = sizeValue;
			}
		}

		if (values[0] != -1) {
			drmEnabled = (values[0] != 0);
		}

		// The download-forbidden flag can turn DRM on while it is still off, but it never turns
		// DRM off.
		if ((false == drmEnabled) && (values[2] != -1)) {
			drmEnabled = (values[2] != 0);
		}

		// Only steps 0 to 5 are taken; -1 or an out-of-range value keeps the current step.
		if ((values[1] >= 0) && (values[1] < sizeArray.length)) {
			sizeIndex = values[1];
		}

		if (values[3] != -1) {
			watermarkEnabled = (values[3] != 0);
		}
	}

	public void writeTo(Element packElement) {
		// The DRM state goes to both DRMEnabled and OriginalDownloadForbidden, and readFrom folds
		// them back into one flag.
		final int[] values = {
				(drmEnabled ? 1 : 0),
				sizeIndex,
				(drmEnabled ? 1 : 0),
				(watermarkEnabled ? 1 : 0),
		};

		int index = 0;

		for (; index < values.length; ++index) {
			packElement.setAttribute(kAttrNames[index], String.valueOf(values[index]));
		}

		packElement.setAttribute(kAttrNames[index], watermarkText);
	}

	public void setSource(final ThumbnailHost panel) {
		this.source = panel;
	}
}
