/*
 * Checks that EIMProviderStoragePersistent keeps an owner's groups and contacts after the provider
 * is closed and created again on the same database. A shared helper stores one contact through one
 * provider, closes it, then checks the data through a second provider and a separate DbDriver
 * executor. The MySQL variant is skipped unless the environment variable names a database.
 */
package com.zalrelix.eim.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMObjectFactory;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The persistent provider keeps an account's owner and contact list in its database from one start
 * to the next: in an HSQLDB file, and in the MySQL/MariaDB database that EIM_TEST_MYSQL names
 * ("host:port/database?user=...&password=..."; .ci/run starts one).
 */
public class StoragePersistentTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final EIMObjectFactory factory = new EIMObjectFactory();
	private final ContactListType list = ContactListType.MAIN_TYPE;

	/**
	 * Writes through the first provider and closes it before the second one opens, so the
	 * assertions see only what was stored persistently.
	 */
	private void keepsOwnerAndContactsAcrossStarts(String driver, String database) throws Exception
	{
		File pictures = folder.newFolder();
		// The nanosecond suffix gives a new owner on each run, so a shared MySQL database left
		// with earlier runs' data cannot satisfy the assertions.
		EIMClientIdent ident = new EIMClientIdent("", "XMPP", "", "ann" + System.nanoTime() + "@127.0.0.1");
		UidGroup group = factory.createUidGroup("Friends");
		UidUser bob = factory.createUidUser("bob@127.0.0.1");

		EIMProviderStoragePersistent provider = EIMProviderStoragePersistent.createProvider(driver, database, null, null, pictures);
		provider.open();
		EIMStorageData storage = provider.createStorageData(ident, factory);
		storage.initialize();
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("StrNameFull", "Bob");
		storage.addGroup(list, group);
		storage.addUser(list, factory.createUser(bob, new EIMDetailsUser(details), null, null), group);
		provider.close();

		provider = EIMProviderStoragePersistent.createProvider(driver, database, null, null, pictures);
		provider.open();
		try
		{
			// A separate executor from DbDriver confirms that the owner itself was registered,
			// apart from the provider.
			assertTrue(DbDriver.create(driver, database, null, null).getExecutor().isOwnerRegistered(ident));
			storage = provider.createStorageData(ident, factory);
			storage.initialize();
			assertEquals(Collections.singleton(bob), storage.getListUidUser(list, group));
			assertEquals("Bob", storage.getUserDetail(bob, "StrNameFull"));
		}
		finally
		{
			// Closed in finally, so a failed assertion does not leave the database open.
			provider.close();
		}
	}

	@Test
	public void hsqldbFileKeepsTheAccount() throws Exception
	{
		// The database path lies in the temporary folder, so each run starts from an empty HSQLDB
		// file.
		keepsOwnerAndContactsAcrossStarts("hsqldb", new File(folder.getRoot(), "eim").getPath());
	}

	@Test
	public void mysqlDatabaseKeepsTheAccount() throws Exception
	{
		String database = System.getenv("EIM_TEST_MYSQL");
		// With no database named, the test is skipped through Assume instead of failing.
		Assume.assumeTrue("EIM_TEST_MYSQL names no database", null != database);
		keepsOwnerAndContactsAcrossStarts("mysql", database);
	}
}
