/*
 * Holds a splash skin's state: a font, a size, named resources in a Hashtable and an ordered,
 * synchronized list of frames. Frames are looked up by index, where an out-of-range index gives
 * null, or by name regardless of case.
 */
package com.zalrelix.splash;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class DialogModel {
	private Font font = new Font("SansSerif", Font.PLAIN, 11);
	private final List frames = Collections.synchronizedList(new ArrayList());
	private Dimension size = new Dimension(320, 200);
	private Hashtable resources = new Hashtable();

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Dimension getSize() {
		return size;
	}

	public void setSize(Dimension size) {
		this.size = size;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public SkinResource[] getResources() {
		SkinResource[] result = new SkinResource[resources.size()];
		resources.values().toArray(result);
		return result;
	}

	public SkinResource getResource(String id) {
		return (SkinResource) resources.get(id);
	}

	/**
	 * Returns the resource stored under id before this call, or null if there was none.
	 */
	public SkinResource putResource(String id, SkinResource value) {
		return (SkinResource) resources.put(id, value);
	}

	public SplashFrame getFrame(int index) {
		if (index >= 0 && index < frames.size()) {
			return (SplashFrame) frames.get(index);
		} else {
			return null;
		}
	}

	public SplashFrame findFrame(String id) {
		// Locking the list keeps the count and the gets in this loop consistent while addFrame
		// runs on another thread; the first name match wins.
		synchronized (frames) {
			for (int i = 0; i < getFrameCount(); i++) {
				SplashFrame fr = getFrame(i);
				if (fr.getName().equalsIgnoreCase(id)) return fr;
			}
			return null;
		}
	}

	public void addFrame(SplashFrame frame) {
		frames.add(frame);
	}
}
