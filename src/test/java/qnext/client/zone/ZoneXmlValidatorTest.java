package qnext.client.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import qnext.client.server.ClientContext;
import qnext.client.user.Zone;

/**
 * The viewer of a contact's zone runs the client of each service the owner describes: its
 * instance goes by the client's name and version (what the code pair asks for, ZoneParser 103).
 */
public class ZoneXmlValidatorTest {

    @Test
    public void viewerInstanceGoesByTheServicesClient() {
        ClientContext viewer = new ClientContext(null, null, null, System.getProperty("java.io.tmpdir") + File.separator, null);
        Zone zone = new Zone(viewer);
        zone.setUID(0);
        String xml = "<zone><name>Holiday</name><uid>77</uid><hash>ab</hash><web>1</web><services>"
            + "<service><name>PLPHTSRV</name><data>album</data><uid>1</uid>"
            + "<client><name>PLPHTCLNT</name><version>3.0</version></client></service>"
            + "<service><name>PLFTSRV</name><uid>2</uid></service></services></zone>";

        assertTrue(new ZoneXmlValidator().validate(xml, zone));
        assertEquals(77, zone.getUID());
        assertEquals("PLPHTCLNT", zone.getService(0).getServiceName());
        assertEquals("3.0", zone.getService(0).getServiceVersion());
        assertEquals("album", zone.getService(0).getLaunchData());
        // a service described without its client keeps the service's name
        assertEquals("PLFTSRV", zone.getService(1).getServiceName());

        // Described again (the share opened again), an instance keeps its number, which keys its
        // stored data (the viewer's settings).
        assertTrue(new ZoneXmlValidator().validate(xml, zone));
        assertEquals(1, zone.getService(0).getLocalID());
        assertEquals(2, zone.getService(1).getLocalID());
    }
}
