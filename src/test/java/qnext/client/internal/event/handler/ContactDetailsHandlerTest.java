/*
 * Feeds ContactDetailsHandler a map shaped like a server event, with the contact's details nested
 * under "details". It then checks that each getter of the resulting ServerEventContactDetails
 * returns the value stored under its own key.
 */
package qnext.client.internal.event.handler;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import qnext.client.internal.ServerEvent;
import qnext.client.internal.event.ServerEventContactDetails;

/**
 * A contact's details event fills each detail from the details key the server keeps it under
 * (set_details' keys).
 */
public class ContactDetailsHandlerTest {

    @Test
    public void eachDetailComesFromItsOwnKey() {
        // Every value differs from the others, so a getter that reads another key's value fails
        // its assertion; the name keys are filled but not asserted.
        Map details = new HashMap();
        details.put("StrNameFirst", "Bob");
        details.put("StrNameLast", "Smith");
        details.put("StrEmail", "bob@example.org");
        details.put("StrCityHome", "Halifax");
        details.put("StrCountryHome", "Canada");
        details.put("StrAddressHome", "1 Main Street");
        details.put("StrZipHome", "B3H 1A1");
        details.put("StrPhoneHome", "555-0100");
        details.put("StrPhoneWork", "555-0101");
        details.put("StrPhoneMobile", "555-0102");
        Map event = new HashMap();
        event.put("uid", Long.valueOf(1001));
        event.put("mid", Long.valueOf(0));
        event.put("name", "1002");
        event.put("displayName", "bob");
        event.put("details", details);

        // The handler returns a list, and only its first ServerEvent is read, with the parsed
        // details as its data.
        List events = new ContactDetailsHandler(null, Integer.valueOf(1001)).handle(8192, "CONTACT_DETAILS", event);

        ServerEventContactDetails contact = (ServerEventContactDetails) ((ServerEvent) events.get(0)).getData();
        assertEquals("bob@example.org", contact.getEmail());
        assertEquals("Halifax", contact.getCity());
        assertEquals("Canada", contact.getCountry());
        assertEquals("1 Main Street", contact.getAddress());
        assertEquals("B3H 1A1", contact.getZip());
        assertEquals("555-0100", contact.getHomePhone());
        assertEquals("555-0101", contact.getWorkPhone());
        assertEquals("555-0102", contact.getPhone());
    }
}
