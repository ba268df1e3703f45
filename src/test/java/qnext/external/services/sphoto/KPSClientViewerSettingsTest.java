package qnext.external.services.sphoto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import qnext.external.services.sphoto.view3.ViewerSettings;

/**
 * The photo viewer's settings are the client's cookie: saved as its client closes, they come back
 * when the share is opened again.
 */
public class KPSClientViewerSettingsTest {

    /** A photo client whose cookie (the instance data of its zone) is kept in a field. */
    static class Client extends KPSClient {
        String cookie;

        public void rejectSet(String value) {
            cookie = value;
        }

        public String rejectGet() {
            return cookie;
        }
    }

    @Test
    public void viewerSettingsAreSavedAndReadBack() {
        Client first = new Client();
        first.initConfiguration();
        ViewerSettings settings = (ViewerSettings) first.getSettingsProvider().getViewerSettings();
        settings.setThumbSize(2);
        settings.setLeftDividerLocation(310);
        settings.getConfiguration().setLevel(3);
        first.getSettingsProvider().save();

        Client next = new Client();
        next.cookie = first.cookie;
        next.initConfiguration();
        ViewerSettings read = (ViewerSettings) next.getSettingsProvider().getViewerSettings();
        assertEquals(2, read.getThumbSize());
        assertEquals(310, read.getLeftDividerLocation());
        assertEquals(3, read.getConfiguration().getLevel());
    }
}
