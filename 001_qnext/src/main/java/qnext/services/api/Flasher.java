/*
 * Flashes a native window on a Swing timer until end is called. The timer starts in the
 * constructor and calls flash on each tick. Each flash flips flashOn and asks the native link,
 * when there is one, to flash the window. end stops the timer and, if the last flip left flashOn
 * set, flips once more.
 */
package qnext.services.api;

import com.zalrelix.dependent.NativeLink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public final class Flasher
implements ActionListener {
    private boolean active;
    private boolean flashOn;
    private int windowHandle;
    private Timer timer;
    private NativeLink nativeLink;

    public Flasher(NativeLink nativeLink, int windowHandle, int interval) {
        this.active = true;
        this.flashOn = false;
        this.windowHandle = windowHandle;
        this.nativeLink = nativeLink;
        this.timer = new Timer(interval, this);
        this.timer.start();
    }

    public void end() {
        this.active = false;
        this.timer.stop();
        if (this.flashOn) {
            this.flash();
        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        this.flash();
    }

    private void flash() {
        // After end, a flip is allowed only while flashOn is set, so at most one closing flip
        // occurs.
        if (!this.flashOn && !this.active) {
            return;
        }
        this.flashOn = !this.flashOn;
        if (this.nativeLink != null) {
            this.nativeLink.flashWindow(this.windowHandle, true);
        }
    }
}
