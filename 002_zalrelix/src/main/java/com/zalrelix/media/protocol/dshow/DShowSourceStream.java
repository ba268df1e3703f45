package com.zalrelix.media.protocol.dshow;

import com.zalrelix.dev.JMFLogger;
import com.sun.media.BasicPlugIn;
import com.sun.media.vfw.BitMapInfo;

import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Control;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Owned;
import javax.media.SystemTimeBase;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

public class DShowSourceStream implements PushBufferStream, FormatControl, Runnable, Owned {

    /**
     * DShowDeviceQuery builds registered locators from this same prefix, and getCaptureDeviceInfo
     * matches against them, so both sides must build identical strings.
     */
    public static String DSHOW_PROTOCOL = "dshow://";

    protected CaptureDeviceInfo cdi = null;
    protected FormatControl[] formatControls = null;
    protected ContentDescriptor cd = new ContentDescriptor(ContentDescriptor.RAW);
    protected int maxDataLength;
    protected byte data[];
    protected int deviceNo = 0;
    protected int inputNo = -1;             // number of a crossbar input pin to route
    protected int seqNo = 0;
    protected VideoFormat currentFormat = null;
    protected VideoFormat requestedFormat = null;
    protected boolean started = false;
    protected Thread thread;
    protected float defFrameRate = 30f;
    /**
     * 1000f / 30f is 33.33, cast to 33 ms; this is the sleep between transferData calls in run,
     * and it is computed once here, not from the format set later.
     */
    protected long frameTime = (long) (1000f / defFrameRate);
    protected BufferTransferHandler transferHandler;
    protected Control[] controls = null;
    protected DShowCapture capture;
    /**
     * Each buffer's timestamp comes from this clock in nanoseconds, which is why read sets
     * FLAG_SYSTEM_TIME.
     */
    SystemTimeBase systemTimeBase = new SystemTimeBase();

    public DShowSourceStream(MediaLocator locator) {
        // Must run before getCaptureDeviceInfo, which builds its lookup URL from the deviceNo and
        // inputNo this sets; a non-numeric locator throws NumberFormatException here, outside the
        // try below.
        VideoFormat locatorFormat = parseLocator(locator);

        if (getCaptureDeviceInfo() == null) {
            throw new Error("No such capture device!");
        }

        // The requested format is not sent to the device yet; setFormat while stopped or start
        // applies it.
        requestedFormat = (VideoFormat) getSupportedFormats()[0];
        if (locatorFormat != null) {
            // intersects narrows the device's first format by the fields the locator format
            // specifies.
            requestedFormat = (VideoFormat) locatorFormat.intersects(requestedFormat);
        }

        try {
            capture = new DShowCapture();

            // A failed open and any other throwable in this block all surface as the same Error
            // below.
            if (!capture.open(deviceNo)) {
                throw new Throwable("SHIT");
            }

            // Routes the chosen input pin to the first output pin the driver reports as reachable;
            // for example, with two outputs and input 3 reachable only from output 1, output 0 is
            // checked and skipped, then 3 is routed to 1.
            if (inputNo > -1) {
                int outCount = capture.getCrossbarOutputPinCount();
                for (int i = 0; i < outCount; i++) {
                    if (capture.canRouteTo(inputNo, i)) {
                        capture.route(inputNo, i);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            throw new Error("Couldn't initialize capture device");
        }
    }

    public CaptureDeviceInfo getCaptureDeviceInfo() {
        if (cdi == null) {
            String url = DSHOW_PROTOCOL + deviceNo;
            if (inputNo > -1) {
                url += "/" + inputNo;
            }

            // A VideoFormat with a null encoding matches video devices of every encoding.
            Vector cdiList = CaptureDeviceManager.getDeviceList(new VideoFormat(null));
            if (cdiList != null && cdiList.size() > 0) {
                for (int i = 0; i < cdiList.size(); i++) {
                    CaptureDeviceInfo tempCDI = (CaptureDeviceInfo) cdiList.elementAt(i);
                    if (tempCDI.getLocator().toString().equalsIgnoreCase(url)) {
                        cdi = tempCDI;
                        break;
                    }
                }
            }
        }

        return cdi;
    }

    public FormatControl[] getFormatControls() {
        if (formatControls == null) {
            formatControls = new FormatControl[1];
            formatControls[0] = this;
        }
        return formatControls;
    }

    protected VideoFormat parseLocator(MediaLocator loc) {
        String remainder = loc.getRemainder();

        if (remainder != null && remainder.length() > 0) {
            while (remainder.length() > 1  && remainder.charAt(0) == '/') {
                remainder = remainder.substring(1);
            }

            int off = remainder.indexOf('/');
            if (off == -1) {
                if (remainder.length() > 0) {
                    deviceNo = Integer.parseInt(remainder);
                }
            } else {
                deviceNo = Integer.parseInt(remainder.substring(0, off));
                remainder = remainder.substring(off + 1);
                if (remainder.length() > 0) {
                    inputNo = Integer.parseInt(remainder);
                }
            }
        }
        return null;
    }

    public Format[] getSupportedFormats() {
        if (cdi == null) {
            cdi = getCaptureDeviceInfo();
        }

        if (cdi == null) {
            // An unregistered device yields an empty array rather than null.
            return new Format[0];
        }

        return cdi.getFormats();
    }

    /**
     * The format must match one the device reported. While stopped it is applied at once and the
     * result is null if the driver rejects it; while started it is only stored and returned, and
     * takes effect at the next start.
     */
    public Format setFormat(Format format) {
        if (BasicPlugIn.matches(format, getSupportedFormats()) == null) {
            return null;
        }

        requestedFormat = (VideoFormat) format;

        if (!started) {
            return handleFormatChange();
        } else {
            return requestedFormat;
        }
    }

    protected Format handleFormatChange() {
        VideoFormat format = requestedFormat;

        // Cleared before the native call, so a format the driver rejects is not retried at the
        // next start; currentFormat then keeps its previous value.
        requestedFormat = null;

        // BitMapInfo carries the fourcc, bit count, width and height that DShowCapture.setFormat
        // hands to the native layer.
        BitMapInfo bmi = new BitMapInfo(format);

        if (!capture.setFormat(bmi, format.getFrameRate())) {
            return null;
        }

        currentFormat = format;

        return currentFormat;
    }

    public void setEnabled(boolean value) {
    }

    public boolean isEnabled() {
        return true;
    }

    public java.awt.Component getControlComponent() {
        return null;
    }

    public Object getOwner() {
        return this;
    }

    public ContentDescriptor getContentDescriptor() {
        return cd;
    }

    public long getContentLength() {
        return LENGTH_UNKNOWN;
    }

    public boolean endOfStream() {
        return false;
    }

    public Format getFormat() {
        return currentFormat;
    }

    public void read(Buffer buffer) throws IOException {
        // The lock keeps a read from overlapping start, stop or close on the same native capture;
        // while stopped, the buffer is only marked discard.
        synchronized (this) {
            if (!started) {
                if (DShowCapture.toTRACE) {
                    JMFLogger.getLogger().traceInfo(JMFLogger.Loc.DSHOW_CAPTURE, "Ignoring read request while capture is stopped");
                }
                buffer.setFlags(Buffer.FLAG_DISCARD);
                return;
            }

            maxDataLength = currentFormat.getMaxDataLength();

            Object outdata = buffer.getData();
            // The caller's array is reused only if it is a byte[] at least as large as the current
            // format's maximum data length; otherwise a new one is attached to the buffer.
            if (!(outdata instanceof byte[])
                            || ((byte []) outdata).length < maxDataLength) {
                outdata = new byte[maxDataLength];
                buffer.setData(outdata);
            }

            int count = 0, size;
            // Up to 21 reads with 20 sleeps of 10 ms between them, about 200 ms in all, before
            // giving up with a negative size.
            while (true) {
                size = capture.readNextFrame((byte[]) outdata);
                if (size >= 0 || count >= 20)
                    break;
                count++;
                try { Thread.sleep(10); } catch (InterruptedException ie) {ie.printStackTrace();}
            }

            buffer.setOffset(0);
            buffer.setLength(size);
            buffer.setHeader(null);
            buffer.setFormat(currentFormat);
            buffer.setSequenceNumber(seqNo++);
            // A zero or negative size marks the buffer as discard, yet the sequence number has
            // still advanced for it.
            if (size > 0) {
                buffer.setFlags(Buffer.FLAG_LIVE_DATA |
                         Buffer.FLAG_SYSTEM_TIME | Buffer.FLAG_KEY_FRAME);
            } else {
                buffer.setFlags(Buffer.FLAG_DISCARD);
            }
            buffer.setTimeStamp(systemTimeBase.getNanoseconds());
        }
    }

    public void setTransferHandler(BufferTransferHandler transferHandler) {
        synchronized (this) {
            this.transferHandler = transferHandler;
            // Wakes the run loop, which waits for a handler before transferring.
            notifyAll();
        }
    }

    void start(boolean started) {
        synchronized (this) {
            // Repeated calls with the same state do nothing, so stop after stop leaves the native
            // capture untouched.
            if (this.started == started) {
            	return;
            }

            this.started = started;

            if (started) {
                if (requestedFormat != null) {
                    handleFormatChange();
                }
                // The started flag is rolled back before throwing, so a later start can try again
                // once a format is set.
                if (currentFormat == null) {
                    this.started = false;
                    throw new IllegalStateException("Starting dshow capture with null format");
                }

                thread = new Thread(this);
                thread.setName("JMF DShow capture thread");
                // Priority comes from controls[1] only after getControls has built it; otherwise
                // the new thread keeps its default priority.
                if (controls != null && controls.length > 1
                                && controls[1] instanceof ThreadPriorityAdapter) {
                    ThreadPriorityAdapter threadPriorityAdapter
                                    = (ThreadPriorityAdapter) controls[1];
                    thread.setPriority(threadPriorityAdapter.getThreadPriority());
                }
                // The native capture starts before the worker thread, so its first transferData
                // finds the device running.
                capture.start();
                thread.start();
            } else {
                capture.stop();
            }

            notifyAll();
        }
    }

    /**
     * Stops first so the worker thread's loop ends, then releases the native instance; capture
     * becomes null, which the adapters check, and a second close does nothing.
     */
    synchronized void close() {
        if (capture != null) {
            if (started) {
                start(false);
            }
            capture.close();
            capture.destroy();
            capture = null;
        }
    }

    public void run() {
        // Comparing with the thread field lets a thread left over from an earlier start exit once
        // a newer start replaces it.
        while (started && thread == Thread.currentThread()) {
            synchronized (this) {
                while (transferHandler == null && started && thread == Thread.currentThread()) {
                    try {
                        // Waiting in 100 ms slices lets the loop notice a stop even when no notify
                        // arrives.
                        wait(100);
                    } catch (InterruptedException ie) {ie.printStackTrace();}
                }
            }

            if (started && thread == Thread.currentThread()) {
                // Called outside the lock so the handler's call to read can take it.
                transferHandler.transferData(this);
                try {
                    Thread.sleep(frameTime);
                } catch (InterruptedException ise) { ise.printStackTrace(); }
            }
        }
    }

    public Object[] getControls() {
        if (controls == null) {
            // Index 1 must stay the ThreadPriorityAdapter because start finds it by position; the
            // crossbar and tuner adapters query the device while being built, so capture must
            // still be open.
            controls = new Control[4];
            controls[0] = this;
            controls[1] = new ThreadPriorityAdapter(this);
            controls[2] = new CrossbarAdapter();
            controls[3] = new TunerInputAdapter();
        }
        return controls;
    }

    public Object getControl(String controlType) {
        try {
            // An unknown class name or no matching control gives null rather than an exception.
            Class cls = Class.forName(controlType);
            Object cs[] = getControls();
            for (int i = 0; i < cs.length; i++) {
                if (cls.isInstance(cs[i])) {
                    return cs[i];
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    class ThreadPriorityAdapter
                extends com.sun.media.controls.ThreadPriorityAdapter {
        DShowSourceStream owner;

        ThreadPriorityAdapter(DShowSourceStream dshowSS) {
            owner = dshowSS;
        }

        public String getName() {
            return "Video capture priority";
        }

        public void setThreadPriority(int priority) {
            // Also changes the running capture thread, if any; a later start reads the priority
            // from this adapter.
            super.setThreadPriority(priority);
            if (owner.thread != null) {
                owner.thread.setPriority(value);
            }
        }
    }

    class TunerInputAdapter extends com.sun.media.controls.TunerInputAdapter {
        TunerInputAdapter() {
            super(capture.getTunerInputCount());
            update();
        }

        public void update() {
            // Reloads the current tuner input and that input's type from the device into the base
            // class state.
            if (capture != null) {
                super.setInputNo(capture.getTunerInputNo());
            }

            if (capture != null) {
                super.setInputType(inputNo, capture.getTunerInputType(inputNo));
            }
        }

        public int setInputNo(int inputNo) {
            // The device is updated with the value the base class kept, not the raw argument, and
            // only when the base class marks the input settable.
            super.setInputNo(inputNo);
            if (settable && capture != null) {
                capture.setTunerInputNo(this.inputNo);
            }
            return this.inputNo;
        }

        public int setInputType(int inputNo, int inputType) {
            inputType = super.setInputType(inputNo, inputType);
            if (settable && capture != null) {
                capture.setTunerInputType(this.inputNo, inputType);
            }
            return inputType;
        }

        public Component getControlComponent() {
            update();
            return super.getControlComponent();
        }
    }

    class CrossbarAdapter extends com.sun.media.controls.CrossbarAdapter {
        public CrossbarAdapter() {
            super(capture.getCrossbarInputPinCount(), capture.getCrossbarOutputPinCount());
            update();
        }

        /**
         * Fills the base class's pin info objects in place from the device, first for every input
         * pin and then for every output pin.
         */
        public void update() {
            if (capture != null) {
                for (int i = 0; i < inputCount; i++) {
                    capture.getCrossbarPinInfo(i, true, super.getPinInfo(i, true));
                }
                for (int i = 0; i < outputCount; i++) {
                    capture.getCrossbarPinInfo(i, false, super.getPinInfo(i, false));
                }
            }
        }

        public boolean canRouteTo(int inputPin, int outputPin) {
            // Both the base class and the driver must allow the route.
            return (capture != null
                    && super.canRouteTo(inputPin, outputPin)
                    && capture.canRouteTo(inputPin, outputPin)
                    );
        }

        public boolean route(int inputPin, int outputPin) {
            // The driver routes first, so the base class records the route only when the device
            // accepted it.
            return (canRouteTo(inputPin, outputPin)
                    && capture.route(inputPin, outputPin)
                    && super.route(inputPin, outputPin));
        }

        public Component getControlComponent() {
            update();
            return super.getControlComponent();
        }
    }

} // class DShowSourceStream
