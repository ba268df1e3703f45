package com.zalrelix.media.protocol.dshow;

import com.zalrelix.dev.JMFLogger;
import com.zalrelix.media.codec.utils.JMFNativeLoadLib;
import com.sun.media.CrossbarPinInfo;
import com.sun.media.vfw.BitMapInfo;

import java.util.List;

/**
 * This class provides the access to the native dshow capture library
 */
public class DShowCapture {

    /**
     * Gates all traceInfo output from this class, including the per-frame read trace.
     */
    static final boolean toTRACE;
    /**
     * Gates only the per-frame read trace. That trace goes through traceInfo, so both flags must
     * be on to see it.
     */
    static final boolean toTRACE_READ;

    private static final String LIB_NAME_DSHOW_CAPTURE = "jmdshow";
    private static final int IMAGE_FORMAT_DWORD_SIZE = 4;
    private static final int VIDEO_TYPES_COUNT = 16;
    /**
     * Pin type ids at or above this value are audio. Lower ids are video.
     */
    private static final int AUDIO_TYPE_IDS_INDEX = 0x1000;
    // Added to an audio type id to get its index in PIN_TYPES
    private static final int AUDIO_TYPE_IDS_OFFSET = -4080;

    static {
        JMFLogger logger = JMFLogger.getLogger();
        toTRACE = logger.getTag("TraceDShowCapture", false);
        toTRACE_READ = logger.getTag("TraceDShowCaptureRead", false);

        // The native library is loaded once, when the class is initialized, before any native
        // method can run.
        JMFNativeLoadLib.getLoader().updateAndLoadLibrary(LIB_NAME_DSHOW_CAPTURE);
    }

    /**
     * Index order must match the pin type ids after AUDIO_TYPE_IDS_OFFSET is applied. Video ids
     * 0..14 map directly, "NotUsed" fills slot 15, and audio ids 0x1000 and up land at 16 onward.
     */
    private final String[] PIN_TYPES = { "Undefined", "VideoTuner", "VideoComposite", "VideoSVideo",
        "VideoRGB", "VideoYRYBY", "VideoSerialDigital", "VideoParallelDigital", "VideoSCSI",
        "VideoAUX", "Video1394", "VideoUSB", "VideoDecoder", "VideoEncoder", "VideoSCART",
        "NotUsed", "AudioTuner", "AudioLine", "AudioMic", "AudioAESDigital",
        "AudioSPDIFDigital", "AudioSCSI", "AudioAUX", "Audio1394", "AudioUSB", "AudioDecoder" };

    // This Id is used for native library, it represents pointer to dshow capture instance.
    // Access to all dshow capture functions is done by this Id which mapped to the
    // dshow capture instance on native library level.
    private int nativePeer;

    // Creates the dshow capture instance at native library level and returns its Id.
    private native int nInitialize();
    // Opens the device to capture, 0 is the first video capture device.
    private native boolean nOpen(int peer, int deviceNo);
    private native void nClose(int peer);
    private native void nDestroy(int peer);
    private native int nGetDeviceCount(int peer);
    private native String nGetDeviceName(int peer);
    private native boolean nIsDeviceAvailable(int peer);
    // Params:
    //    fourcc -- video type or 0 for RGB
    private native boolean nSetFormat(int peer, int fourcc, int bitCount, int width, int height,
            float frameRate);
    // Params:
    //    imageFormats -- this array is filled with the supported formats.
    //         Each format is described by four dwords: fourcc, width, height, bpp,
    //         where fourcc is one of the video types or 0 for RGB. Call this
    //         function with null value first to learn the number of items imageFormats
    //         must have.
    // Returns the number of formats (not dwords) copied into "imageFormats".
    private native int nGetSupportedFormats(int peer, int[] imageFormats);
    private native boolean nStart(int peer);
    private native boolean nStop(int peer);
    private native int nReadNextFrame(int peer, byte[] frameBuffer);
    // Crossbar
    private native int nGetCrossbarPinCount(int peer);
    // Params:
    //   pinNo -- pin index
    //   isInput -- if true consider pinNo as input pin else as output pin
    //   pinInfo -- Array of integers to store information about the pin.
    //      It must have the capacity of no less then 3 elements of type int.
    //      The following information is returned:
    //         - relatedPinNo -- the opposite pin
    //         - pinType -- type in the form of KSPIN_PHYSICALCONNECTOR_TYPE
    //                      see MSDN for series of type wrappers
    //         - routedToPinNo -- the pin this pin is routed to
    // Returns true if succeeded, false otherwise
    private native boolean nGetCrossbarPinInfo(int peer, int pinNo, boolean isInput,
                    int[] pinInfo);
    private native boolean nCanRouteTo(int peer, int inputPin, int outputPin);
    private native boolean nRoute(int peer, int inputPin, int outputPin);
    // Tuner
    private native int nGetTunerInputCount(int peer);
    private native int nGetTunerInputNo(int peer);
    private native boolean nSetTunerInputNo(int peer, int inputNo);
    private native int nGetTunerInputType(int peer, int inputNo);
    private native boolean nSetTunerInputType(int peer, int inputNo, int inputType);

    public DShowCapture() {
        traceInfo("Initialize");
        // The peer stays valid until destroy() sets it back to 0.
        nativePeer = nInitialize();
    }

    /**
     * Opens specific dshow capture device for reading frames
     * @param deviceNo -- the index of the dshow capture device
     * @return true in case of successful opening
     */
    public boolean open(int deviceNo) {
        traceInfo("Open device " + deviceNo);
        return nOpen(nativePeer, deviceNo);
    }

    /**
     * Starts frames recording
     * @return true in case of successfully started frames recording
     */
    public boolean start() {
        traceInfo("Start");
        return nStart(nativePeer);
    }

    public boolean stop() {
        traceInfo("Stop");
        return nStop(nativePeer);
    }

    /**
     * Reads next frame
     * @param buffer -- bytes buffer whose length is the expected frame size
     * @return number of actually read bytes, negative if no frame could be read
     */
    public int readNextFrame(byte[] buffer) {
        // Checked here as well as inside traceInfo, so the strings are not built on every frame
        // when read tracing is off.
        if (toTRACE_READ) {
            traceInfo("Read frame start: " + buffer.length);
        }
        int count = nReadNextFrame(nativePeer, buffer);
        if (toTRACE_READ) {
            traceInfo("Read frame end - " + count + " bytes read");
        }
        return count;
    }

    /**
     * Closes the device
     */
    public void close() {
        traceInfo("Close");
        nClose(nativePeer);
    }

    /**
     * Perform final release of all resources. This capture instance
     * is not longer usable after this call.
     */
    public void destroy() {
        traceInfo("Destroy");
        nDestroy(nativePeer);
        // Any call after destroy() passes peer 0 to the native side.
        nativePeer = 0;
    }

    /**
     * Returns supported formats for this device
     * @param formats -- list that accepts found formats
     * @return number of found formats
     */
    public int getSupportedFormats(List<BitMapInfo> formats) {
        traceInfo("Get supported formats for device");
        // First call with null only asks for the number of formats. The second call fills the
        // array and may report a different count.
        int formatsCount = nGetSupportedFormats(nativePeer, null);
        if (formatsCount > 0) {
            // Four ints per format: fourcc, width, height, bpp. For example, 3 formats need 12
            // ints.
            int[] formatData = new int[formatsCount * IMAGE_FORMAT_DWORD_SIZE];
            formatsCount = nGetSupportedFormats(nativePeer, formatData);
            int index = 0;
            for (int i = 0; i < formatsCount; ++i) {
                String fourcc;
                int fcc = formatData[index++];
                if (0 == fcc) {  // RGB
                    fourcc = "RGB";
                } else {
                    byte[] fourCCb = new byte[4];
                    for (int j = 0; j < 4; ++j) {
                        // The low byte becomes the first character. This mirrors the packing in
                        // setFormat(). new String() decodes with the platform default charset.
                        fourCCb[j] = (byte) ((fcc >> (8 * j)) & 0xFF);
                    }
                    fourcc = new String(fourCCb);
                }
                int width = formatData[index++];
                int height = formatData[index++];
                int bits = formatData[index++];
                // Entries with a non-positive dimension or bit depth are logged and left out. The
                // returned count still includes them.
                if (0 < width && 0 < height && 0 < bits) {
                    // The image size is width * height * bits / 8. For example, 640 x 480 x 24 bpp
                    // gives 921600 bytes.
                    formats.add(new BitMapInfo(fourcc, width, height, 1, bits,
                                    (width * height * bits / 8),
                                    0, 0));
                } else {
                    traceWarn("Skipping invalid format: " + fourcc + ", "
                            + width + "x" + height + ", " + bits + " bpp");
                }
            }
        }
        // This is the native count, not formats.size(). It can be zero or negative when the first
        // query found nothing.
        return formatsCount;
    }

    /**
     * Sets the format of the captured images
     * @param bmi -- requested format information
     * @param frameRate -- the frame rate for the stream
     * @return true if the format has been successfully set
     */
    public boolean setFormat(BitMapInfo bmi, float frameRate) {
        int fourcc;
        // "RGB" matches in any case and is sent as fourcc 0, as the native side expects.
        if (bmi.fourcc.equalsIgnoreCase("RGB")) {
            fourcc = 0;
        } else {
            // Any fourcc other than RGB must have at least four characters, or charAt throws. The
            // first character goes into the low byte.
            fourcc =
                    (byte) bmi.fourcc.charAt(0)
                    | (byte) bmi.fourcc.charAt(1) << 8
                    | (byte) bmi.fourcc.charAt(2) << 16
                    | (byte) bmi.fourcc.charAt(3) << 24;
        }
        traceInfo("Set format: " + bmi + " frame rate: " + frameRate);
        boolean res = nSetFormat(nativePeer, fourcc, bmi.biBitCount, bmi.biWidth, bmi.biHeight, frameRate);
        traceInfo("End set format: " + res);
        return res;
    }

    /**
     * Returns total number of DShow capture devices currently registered in the system
     * @return the total number of DShow capture devices
     */
    public int getDeviceCount() {
        traceInfo("Get device count");
        return nGetDeviceCount(nativePeer);
    }

    /**
     * Returns name of the device associated with this dshow instance
     * @return name of the device associated with this dshow instance
     */
    public String getDeviceName() {
        traceInfo("Get name for device");
        return nGetDeviceName(nativePeer);
    }

    /**
     * Checks if this device is still available or if it has been disconnected.
     * @return true if this device is still available
     */
    public boolean isDeviceAvailable() {
        traceInfo("Is device available");
        return nIsDeviceAvailable(nativePeer);
    }

    /**
     * Returns count of input pins on the crossbar
     * @return number of input pins on the crossbar
     */
    public int getCrossbarInputPinCount() {
        traceInfo("Get crossbar input pin count");
        // The native call packs both counts: inputs in the low byte, outputs from bit 16. For
        // example, 0x00030005 gives 5 inputs and 3 outputs.
        return (nGetCrossbarPinCount(nativePeer)) & 0xFF;
    }

    /**
     * Returns count of output pins on the crossbar
     * @return number of output pins on the crossbar
     */
    public int getCrossbarOutputPinCount() {
        traceInfo("Get crossbar output pin count");
        // Upper half of the same packed value read by getCrossbarInputPinCount().
        return nGetCrossbarPinCount(nativePeer) >> 16;
    }

    /**
     * Retrieves info about the pin (related pin, pin type and route info)
     * @param pinNo -- index of the pin for which info is retrieved.
     * @param isInput -- if true, treat pinNo as an input pin, treat as an output otherwise
     * @param pinInfo -- this object will have the info stored
     * @return true if got the info successfully
     */
    public boolean getCrossbarPinInfo(int pinNo, boolean isInput, CrossbarPinInfo pinInfo) {
        traceInfo("Get crossbar " + ((isInput) ? "input" : "output") + " pin (" + pinNo + ") info");
        // The native call fills exactly three ints: related pin, pin type, routed-to pin.
        int[] infoArray = new int[3];
        boolean bRet = nGetCrossbarPinInfo(nativePeer, pinNo, isInput, infoArray);
        if (bRet) {
            pinInfo.relatedPinNo = infoArray[0];
            pinInfo.pinType = getPinType(infoArray[1]);
            pinInfo.routedToPinNo = infoArray[2];
            // Decided from the raw type id, before it is mapped to a name.
            pinInfo.isVideo = (infoArray[1] < AUDIO_TYPE_IDS_INDEX);
        }
        return bRet;
    }

    /**
     * Get a string representation of a pin type (see pin types list in MSDN, ksmedia.h)
     * @param typeIndex -- type index as defined in ksmedia.h
     * @return the string representation of corresponding pin type
     */
    private String getPinType(int typeIndex) {
        // Audio ids are shifted into the table. For example, 0x1000 + (-4080) = 16 gives
        // "AudioTuner", and 0x1009 gives 25, "AudioDecoder".
        if (typeIndex >= AUDIO_TYPE_IDS_INDEX) {
            typeIndex = typeIndex + AUDIO_TYPE_IDS_OFFSET;
        }
        // Any id outside the table, such as 0x100A (giving 26) or a negative value, falls to
        // "Unknown" through the caught index exception.
        try {
            return PIN_TYPES[typeIndex];
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Checks if input pin can be routed to output pin.
     * @param inputPin -- input pin index
     * @param outputPin -- output pin index
     * @return true if input pin can be routed to output pin.
     */
    public boolean canRouteTo(int inputPin, int outputPin) {
        traceInfo("Can route from " + inputPin + " to " + outputPin);
        return nCanRouteTo(nativePeer, inputPin, outputPin);
    }

    /**
     * Tries to route input pin to the output pin
     * @param inputPin -- input pin index
     * @param outputPin -- output pin index
     * @return true if routing successfully completed
     */
    public boolean route(int inputPin, int outputPin) {
        traceInfo("Route from " + inputPin + " to " + outputPin);
        return nRoute(nativePeer, inputPin, outputPin);
    }

    /**
     * Returns count of tuner inputs
     * @return number of tuner inputs
     */
    public int getTunerInputCount() {
        traceInfo("Get tuner input count");
        return nGetTunerInputCount(nativePeer);
    }

    /**
     * Returns currently active tuner input
     * @return currently active tuner input index
     */
    public int getTunerInputNo() {
        traceInfo("Get tuner input No");
        return nGetTunerInputNo(nativePeer);
    }

    /**
     * Sets active tuner input
     * @param inputNo -- index of tuner input to activate
     * @return true if activation succeeded
     */
    public boolean setTunerInputNo(int inputNo) {
        traceInfo("Set tuner input No to " + inputNo);
        return nSetTunerInputNo(nativePeer, inputNo);
    }

    /**
     * Returns the tuner input type TunerInputCable or TunerInputAntenna
     * @param inputNo -- input index of the tuner
     * @return type TunerInputCable or TunerInputAntenna
     */
    public int getTunerInputType(int inputNo) {
        traceInfo("Get type of tuner input " + inputNo);
        return nGetTunerInputType(nativePeer, inputNo);
    }

    /**
     * Sets type for the tuner input
     * @param inputNo -- input index of the tuner
     * @param inputType -- must be TunerInputCable, TunerInputAntenna or other value
     * @return true in case of setting type has been performed successfully
     */
    public boolean setTunerInputType(int inputNo, int inputType) {
        traceInfo("Set tuner input " + inputNo + " type to " + inputType);
        return nSetTunerInputType(nativePeer, inputNo, inputType);
    }

    private void traceInfo(String msg) {
	if (toTRACE) {
	    JMFLogger.getLogger().traceInfo(JMFLogger.Loc.DSHOW_CAPTURE, msg);
	}
    }
    private void traceWarn(String msg) {
	// Unlike traceInfo, warnings are always logged, whatever toTRACE says.
	JMFLogger.getLogger().traceWarn(JMFLogger.Loc.DSHOW_CAPTURE, msg);
    }
    private void traceErr(String msg, Throwable t) {
	JMFLogger.getLogger().traceErr(JMFLogger.Loc.DSHOW_CAPTURE, msg, t);
    }
}
