/*
 * Checks that ProtocolMapper.buildContactXml turns the contact lists into ADL XML. The result is
 * one payload, with contacts grouped in one d element per domain; each c element carries its list
 * bits in l and its service in t.
 */
package com.zalrelix.eim.service.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The initial ADL payloads built from the contact lists.
 */
public class MsnProtocolMapperTest {

    @Test
    public void contactListBecomesAdlPayloadByDomain() {
        ContactManager manager = ContactManager.getInstance();
        // The capital in Ann's address does not reach the payload, which writes the name in lower
        // case.
        UidUser ann = manager.createUidUser("Ann@example.com");
        // Created with the YIM service, bob is the one contact whose t comes out as 32 instead of
        // 1.
        UidUser bob = manager.createUidUser("bob@yahoo.com", EIMUidService.YIM);
        UidUser eve = manager.createUidUser("eve@example.com");
        Set<UidUser> all = new HashSet<UidUser>();
        Collections.addAll(all, ann, bob, eve);

        Map<ContactListType, Set<UidUser>> lists = new HashMap<ContactListType, Set<UidUser>>();
        lists.put(ContactListType.MAIN_TYPE, new HashSet<UidUser>(all));
        lists.put(ContactListType.PERMIT_TYPE, new HashSet<UidUser>(Collections.singleton(eve)));
        // deny wins over permit
        lists.put(ContactListType.DENY_TYPE, new HashSet<UidUser>(Collections.singleton(eve)));

        List<String> payloads = ProtocolMapper.buildContactXml(all, lists);
        assertEquals(1, payloads.size());
        String xml = payloads.get(0);
        assertTrue(xml, xml.startsWith("<ml l=\"1\">") && xml.endsWith("</ml>"));
        assertTrue(xml, xml.contains("<c n=\"ann\" l=\"1\" t=\"1\" />"));
        // Eve's l of 5 is the main bit 1 plus the deny bit 4; the permit bit 2 is left out.
        assertTrue(xml, xml.contains("<c n=\"eve\" l=\"5\" t=\"1\" />"));
        assertTrue(xml, xml.contains("<d n=\"yahoo.com\"><c n=\"bob\" l=\"1\" t=\"32\" /></d>"));
        assertEquals("one d element per domain", 2, xml.split("<d ").length - 1);
    }
}
