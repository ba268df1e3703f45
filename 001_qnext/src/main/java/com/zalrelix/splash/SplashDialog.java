/*
 * Shows an undecorated, non-modal splash window whose content a SkinPanel draws from frames loaded
 * into a DialogModel. While it is visible, a RefreshThread waits out each frame's delay, moves to
 * the frame at its next index, applies that frame's region to the native window and repaints. The
 * native handle is looked up while the window carries a fixed title, and then the app name is set.
 * If the skin has no first frame, the dialog stays not ready and showing it does nothing.
 */
package com.zalrelix.splash;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinRegion;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class SplashDialog extends JDialog {
private class RefreshThread extends Thread {
	private boolean stopped = false;

	public RefreshThread() {
		super();
		setPriority(Thread.NORM_PRIORITY + 2);
	}

	/**
	 * Synchronized with run, so notifyAll wakes a waiting refresher at once instead of after the
	 * rest of the delay.
	 */
	public synchronized void requestStop() {
		stopped = true;
		notifyAll();
	}

	// Waits for the current frame's delay, then switches to the next frame and repaints
	public synchronized void run() {
		while (!stopped) {
			try {
				wait(currentFrame.getDelay());
			} catch (InterruptedException ex) {}
			if (!stopped) {
				// A next index outside the frame list gives null, so the current frame stays and
				// is only repainted.
				SplashFrame frame = model.getFrame(currentFrame.getNextIndex());
				if (frame != null) {
					currentFrame = frame;
					SkinRegion reg = currentFrame.getRegion();
					if (reg != null) {
						nativeLink.setWindowRegion(windowHandle, reg.calculate(model.getSize().width, model.getSize().height));
					}
					panel.setFrame(currentFrame);
				}
				panel.repaint();
			}
		}
	}
}

	private NativeLink nativeLink;
	private int windowHandle = 0;
	private boolean ready = false;

	private DialogModel model = new DialogModel();

	private SkinPanel panel = new SkinPanel(model);
	private SplashFrame currentFrame = null;


	private RefreshThread refresher = null;
	private boolean skipVisibility;

	public SplashDialog(JFrame parent, String appName, String skinBaseDir, String skinName, boolean skipVisibility) throws Exception {
		super(parent);
		Skin.validateThread();
		this.skipVisibility = skipVisibility;
		nativeLink = new NativeLink(null, false);
		setModal(false);
		setUndecorated(true);

		SkinLoader loader = new SkinLoader(skinBaseDir, skinName, model);
		loader.load();
		currentFrame = model.getFrame(0);
		panel.setFrame(currentFrame);
		ready = currentFrame != null;
		if (!ready) return;

		setContentPane(panel);

		pack();
		// The handle is looked up by this temporary title before the title becomes appName.
		setTitle("java_dialog_frame_splash");
		windowHandle = nativeLink.getWindowHandle(getTitle());
		setTitle(appName);

		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		// Centers the window, e.g. a packed size of 320x200 on a 1920x1080 screen goes to (800,
		// 440).
		super.setLocation((d.width - super.getSize().width) / 2, (d.height - super.getSize().height) / 2);
	}

	public void setVisible(boolean state) {
		// With skipVisibility set, both showing and hiding are ignored.
		if (skipVisibility) return;
		Skin.validateThread();
		if (state) {
			if (!ready) return;
			getLayeredPane().setOpaque(false);
			getRootPane().setOpaque(false);
			if (windowHandle > 0) {
				nativeLink.registerWindow(windowHandle);
				SkinRegion region = currentFrame.getRegion();
				if (region != null) {
					nativeLink.setWindowRegion(windowHandle, region.calculate(model.getSize().width, model.getSize().height));
				}
			}
			super.setVisible(true);
			// Any earlier refresher is stopped, so only one thread advances the frames.
			if (refresher != null) refresher.requestStop();
			refresher = new RefreshThread();
			refresher.start();
		} else {
			if (!ready) return;
			super.setVisible(false);
			if (windowHandle > 0) nativeLink.unregisterWindow(windowHandle);
			if (refresher != null) {
				refresher.requestStop();
				refresher = null;
			}
		}
	}

	public void dispose() {
		if (refresher != null) {
			refresher.requestStop();
			refresher = null;
		}
		super.dispose();
	}

	public void setMessage(String id, String value) {
		if (ready) panel.setMessage(id, value);
	}
}
