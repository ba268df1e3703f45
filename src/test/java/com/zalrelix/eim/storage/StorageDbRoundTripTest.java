/*
 * Runs EIMStorageDataDB against an in-memory HSQLDB database created from
 * TempStorageProvider.QUERIES_CREATE. Setup builds the schema, registers the owner and initializes
 * the storage in that order, since the storage works on behalf of a registered owner. Tests add
 * groups and contacts and read them back, and check that errors raised by the database calls reach
 * the caller as EIMExceptionContainer codes.
 */
package com.zalrelix.eim.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The storage of a client in an in-memory HSQLDB database built from the SQL resources.
 */
public class StorageDbRoundTripTest
{
	/**
	 * Makes each test's database name unique (eimstoragetest1, eimstoragetest2, and so on), since
	 * HSQLDB in-memory databases of the same name share data within one JVM.
	 */
	private static int count = 0;

	private final EIMObjectFactory factory = new EIMObjectFactory();
	private final ContactListType list = ContactListType.MAIN_TYPE;
	private HsqldbExecutor executor;
	private EIMClientIdent ident;
	private EIMStorageDataDB storage;

	@Before
	public void setUp() throws Exception
	{
		executor = new HsqldbExecutor(new ConnectionDataSource("jdbc:hsqldb:mem:eimstoragetest" + (++count)), true);
		// The schema must exist before the owner can be registered.
		executor.executeListQuery(TempStorageProvider.QUERIES_CREATE);
		ident = new EIMClientIdent("", "AIM", "", "owner");
		executor.registerOwner(ident);
		storage = new EIMStorageDataDB(ident, factory, executor);
		// The storage is initialized before any call the tests make.
		storage.initialize();
	}

	@Test
	public void contactIsStoredAndReadBack() throws Exception
	{
		UidGroup group = factory.createUidGroup("Friends");
		storage.addGroup(list, group);
		Map<String, Object> details = new HashMap<String, Object>();
		// The apostrophe checks that the detail value survives the SQL round trip unchanged.
		details.put("StrNameFull", "Bob O'Brien");
		EIMStatus status = new EIMStatus(EIMState.ONLINE, StatusMessage.of("hi", "html"), new Date(1000L), new Date(2000L), null);
		storage.addUser(list, factory.createUser(factory.createUidUser("bob"), new EIMDetailsUser(details), null, status), group);

		UidUser bob = factory.createUidUser("bob");
		assertTrue(storage.hasRelation(list, bob, group));
		assertEquals(Collections.singleton(bob), storage.getListUidUser(list, group));
		EIMUser user = storage.getUser(bob);
		assertEquals("Bob O'Brien", user.getDetails().getListProp().get("StrNameFull"));
		assertEquals(EIMState.ONLINE, user.getStatus().getStateInt());
		// The status timestamp read back is the second date given, 2000.
		assertEquals(2000L, user.getStatus().getTimeStampStatus().getTime());
		// A contact can also be found by one of its detail values.
		assertEquals(bob, storage.getUidUserByDetail("StrNameFull", "Bob O'Brien"));
		// a name resolves to the contact stored under it in any case; one not stored stays as given
		assertEquals("bob", storage.getStoredUidUser(factory.createUidUser("BOB")).getName());
		// "BOB" resolves to the stored "bob", while "Carol", never stored, comes back unchanged.
		assertEquals("Carol", storage.getStoredUidUser(factory.createUidUser("Carol")).getName());

		// Unbinding removes the contact from the list but keeps the contact itself, so the list
		// check is false and the general one is true.
		storage.unbindUser(list, bob, group);
		assertFalse(storage.hasUser(list, bob));
		assertTrue(storage.hasUser(bob));
	}

	@Test
	public void errorsOfTheRoutinesReachTheCaller() throws Exception
	{
		UidGroup group = factory.createUidGroup("Friends");
		storage.addGroup(list, group);
		try
		{
			// Adding the same group twice must fail with the error code of the routine, not
			// succeed quietly.
			storage.addGroup(list, group);
			fail("group added twice");
		}
		catch (EIMExceptionContainer e)
		{
			assertEquals(4, e.getCodeError());
		}
		try
		{
			storage.getUserState(factory.createUidUser("nobody"));
			fail("state of an unknown contact");
		}
		catch (EIMExceptionContainer e)
		{
			assertEquals(1, e.getCodeError());
		}
		// The owner can be removed again, after which the executor no longer reports it
		// registered.
		executor.unregisterOwner(ident);
		assertFalse(executor.isOwnerRegistered(ident));
	}
}
