/*
 * Checks that a device query given a format template publishes only the camera formats that the
 * template lists. Camera reports two RGB formats, while the template yields only 320x240, so the
 * query returns a single VideoFormat of that size. The camera is made with Allocate, without
 * running its constructors, and log events go to a listener that ignores them.
 */
package com.zalrelix.media.protocol.dshow;

import static org.junit.Assert.assertEquals;

import com.sun.media.protocol.detect.IJMFNotify;
import com.sun.media.vfw.BitMapInfo;
import com.sun.media.vfw.KVFWFormats;

import java.awt.Dimension;
import java.util.Collections;
import java.util.List;

import javax.media.Format;
import javax.media.format.VideoFormat;

import org.junit.Test;

import qnext.Allocate;

public class DShowDeviceQueryTest {

    /** A camera that offers RGB at 640x480 and 320x240, 24 bits. */
    public static class Camera extends DShowCapture {
        @Override
        public String getDeviceName() {
            return "Camera";
        }

        @Override
        public int getSupportedFormats(List<BitMapInfo> formats) {
            // The sixth argument is 640 x 480 x 3 = 921600, three bytes a pixel at 24 bits.
            formats.add(new BitMapInfo("RGB", 640, 480, 1, 24, 640 * 480 * 3, 0, 0));
            formats.add(new BitMapInfo("RGB", 320, 240, 1, 24, 320 * 240 * 3, 0, 0));
            // The return value matches the number of formats added to the list.
            return 2;
        }
    }

    private static final IJMFNotify QUIET = new IJMFNotify() {
        @Override
        public void logEvent(Uid event, Uid mediaType, String name) {
        }

        @Override
        public void logEvent(Uid event, Object data) {
        }

        @Override
        public void changeIndent(int delta) {
        }
    };

    @Test
    public void templatePublishesOnlyItsFormats() throws Exception {
        // The template answers every protocol and device name with just the 320x240 format, which
        // the camera also offers.
        KVFWFormats template = (protocol, deviceName) ->
            Collections.singletonList(new BitMapInfo("RGB", 320, 240, 1, 24, 320 * 240 * 3, 0, 0));

        Format[] formats = new DShowDeviceQuery(Allocate.instance(Camera.class), 0, -1, template, QUIET).getFormats();

        // One format: the 640x480 the camera reports is left out because the template does not
        // list it.
        assertEquals(1, formats.length);
        assertEquals(new Dimension(320, 240), ((VideoFormat) formats[0]).getSize());
    }
}
