/*
 * Builds an owner-details event map with a nested details map and checks that OwnerDetailsHandler
 * yields a ServerEventOwnerDetails whose e-mail is read from StrEmail.
 */
package qnext.client.internal.event.handler;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import qnext.client.internal.ServerEvent;
import qnext.client.internal.event.ServerEventOwnerDetails;

/**
 * The owner's details event takes the e-mail address from the details key the server keeps it
 * under (set_details' StrEmail).
 */
public class OwnerDetailsHandlerTest {

    @Test
    public void theEmailComesFromTheEmailKey() {
        // Other keys sit beside StrEmail with different values, so reading the e-mail from a wrong
        // key fails the assertion.
        Map details = new HashMap();
        details.put("StrEmail", "ann@example.org");
        details.put("StrCountryHome", "Canada");
        details.put("StrNameLast", "Jones");
        Map event = new HashMap();
        event.put("uid", Long.valueOf(1001));
        event.put("mid", Long.valueOf(0));
        event.put("displayName", "ann");
        event.put("details", details);

        List events = new OwnerDetailsHandler(null, Integer.valueOf(1001)).handle(8192, "OWNER_DETAILS", event);

        ServerEventOwnerDetails owner = (ServerEventOwnerDetails) ((ServerEvent) events.get(0)).getData();
        assertEquals("ann@example.org", owner.getEmail());
    }
}
