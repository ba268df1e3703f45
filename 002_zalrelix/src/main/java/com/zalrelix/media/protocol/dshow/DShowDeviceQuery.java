package com.zalrelix.media.protocol.dshow;

import com.sun.media.CrossbarPinInfo;
import com.sun.media.protocol.detect.IJMFNotify;
import com.sun.media.vfw.BitMapInfo;
import com.sun.media.vfw.KVFWFormats;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;

/**
 * Creates DShow device info
 */
public class DShowDeviceQuery extends CaptureDeviceInfo {
    public static final transient String NAME = "dshow";
    private final transient IJMFNotify notifyListener;
    private transient int deviceNo;
    private transient int inputNo;
   /**
    * Creates DShow device information object
    * @param capture -- capture instance
    * @param deviceNo -- index of the device
    * @param inputNo -- input No of the crossbar pin
    * @param testFormats -- template for filtering formats
    * @param notifyListener -- this object will get notifications
    */
    public DShowDeviceQuery(DShowCapture capture, int deviceNo, int inputNo, KVFWFormats testFormats,
                    IJMFNotify notifyListener) {
        this.deviceNo = deviceNo;
        this.notifyListener = notifyListener;
        this.inputNo = inputNo;
        query(capture, testFormats);
    }

    /**
     * Fills in the name, formats and locator of the device
     * @param capture -- used to get capabilities of dshow device
     * @param testFormats -- template for filtering formats
     */
    private void query(DShowCapture capture, KVFWFormats testFormats) {
        String deviceName = capture.getDeviceName();

        // The name has the form "dshow: <device name>:<deviceNo>". A crossbar suffix may be added
        // below.
        name = NAME + ": " + deviceName + ":" + deviceNo;

        // A null test template, or a null list for this device, means no filtering.
        List<BitMapInfo> formatsList = null;
        if (testFormats != null) {
            formatsList = testFormats.getFormats(NAME, deviceName);
            // An empty list for this device rejects it. The method returns with no locator, no
            // formats and no notification.
            if (formatsList != null && formatsList.isEmpty()) {
                return;
            }
        }

        String locatorStr = DShowSourceStream.DSHOW_PROTOCOL + deviceNo;

        if (inputNo > -1) {
            CrossbarPinInfo pinInfo = new CrossbarPinInfo();

            // With no crossbar inputs, or if the pin query fails, the plain device locator is kept
            // even though an input was asked for.
            if ((capture.getCrossbarInputPinCount() > 0)
                            && capture.getCrossbarPinInfo(inputNo, true, pinInfo)) {
                // accept only video input pins
                if (!pinInfo.isVideo) {
                    // Non-video pins are dropped with no locator set.
                    return;
                }
                name += ":" + pinInfo.pinType + "-" + inputNo;
                locatorStr += "/" + inputNo;
            }
        }

        notifyListener.logEvent(IJMFNotify.Uid.CDeviceFound,
                        IJMFNotify.Uid.Video, name);
        // Formats are filled before the locator. The device-found event is logged first, so format
        // events appear indented beneath it.
        getFormats(capture, formatsList);
        locator = new MediaLocator(locatorStr);
    }

    /**
     * Uses dshow capture to get supported formats for device
     * @param allowed -- the template's formats for the device, null to keep all
     */
    private void getFormats(DShowCapture capture, List<BitMapInfo> allowed) {
        List<BitMapInfo> bmiFormats = new Vector<BitMapInfo>();

        capture.getSupportedFormats(bmiFormats);
        // A template keeps only the device formats whose fourcc, size and bit depth it lists.
        if (allowed != null) {
            for (Iterator<BitMapInfo> it = bmiFormats.iterator(); it.hasNext();) {
                BitMapInfo bmi = it.next();
                boolean listed = false;
                for (BitMapInfo a : allowed) {
                    listed |= bmi.fourcc.equals(a.fourcc) && bmi.biWidth == a.biWidth
                                    && bmi.biHeight == a.biHeight && bmi.biBitCount == a.biBitCount;
                }
                if (!listed) {
                    it.remove();
                }
            }
        }
        // Nothing is assigned when the device reports no valid formats, or none the template lists.
        if (bmiFormats.size() > 0) {
            BitMapInfo bmi;
            notifyListener.changeIndent(1);
            try {
                formats = new Format[bmiFormats.size()];
                for (int i = 0; i < bmiFormats.size(); i++) {
                    bmi = bmiFormats.get(i);
                    formats[i] = bmi.createVideoFormat(byte[].class);
                    notifyListener.logEvent(IJMFNotify.Uid.CFormatSupported, bmi);
                }
            } finally {
                // Always undoes the indent, even if creating a format throws.
                notifyListener.changeIndent(-1);
            }
        }
    }
}
