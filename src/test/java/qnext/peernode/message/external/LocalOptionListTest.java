/*
 * Checks the defaults of a new options entry, and that adding the same protocol, account and
 * contact again returns the existing entry. It also checks that a list rebuilt from getProxyObject
 * holds the same entries, and that removing by protocol and account drops only that account's
 * contacts. A second case feeds the add(Object) path values that are not the stored form.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The contact options of the external accounts, as they are stored and read back.
 */
public class LocalOptionListTest {

  @Test
  public void optionsSurviveStoringAndAccountRemovalDropsThem() {
    LocalOptionList list = new LocalOptionList();
    LocalOptions pal = list.add(30, "me@msn", "pal@msn");
    assertTrue(pal.log);
    assertFalse(pal.timeDisplay);
    pal.timeDisplay = true;
    // the same contact gets the same options
    assertSame(pal, list.add(30, "me@msn", "pal@msn"));
    list.add(30, "me@msn", "other@msn");
    list.add(20, "12345", "pal@msn");

    LocalOptionList restored = new LocalOptionList();
    // getProxyObject gives the stored form. Adding it to an empty list restores all three entries,
    // including the changed timeDisplay.
    restored.add(list.getProxyObject());
    assertEquals(3, restored.size());
    assertTrue(restored.find(30, "me@msn", "pal@msn").timeDisplay);

    // Two of the three entries belong to protocol 30 and that account, so one is left: the entry
    // under protocol 20.
    restored.remove(30, "me@msn");
    assertEquals(1, restored.size());
    assertNull(restored.find(30, "me@msn", "other@msn"));
    assertEquals("12345", restored.get(0).acctName);
  }

  @Test
  public void otherStoredDataIsIgnored() {
    LocalOptionList list = new LocalOptionList();
    // The casts pick the add(Object) overload rather than the three-argument one. Neither the
    // string nor null adds an entry.
    list.add((Object) "not the stored form");
    list.add((Object) null);
    assertEquals(0, list.size());
  }
}
