package com.zalrelix.eim.account;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.account.IEIMRegisterAccount.Uid;
import com.zalrelix.eim.service.facebook.FacebookRegisterAccount;
import com.zalrelix.eim.service.gtalk.register.GtalkAccountRegistration;
import com.zalrelix.eim.service.msn.account.MsnRegisterAccount;
import com.zalrelix.eim.service.myspace.MySpaceAccount;
import com.zalrelix.eim.service.aim.AimRegisterAccount;
import com.zalrelix.eim.service.aim.IcqRegisterAccount;
import com.zalrelix.eim.service.session.yim.YimAccountRegistration;
import com.zalrelix.eim.service.xmpp.register.XmppRegisterAccount;

import java.io.File;
import java.util.Locale;

/**
 * This class is a factory to instantiate an account creation of the different
 * IM services
 */
public final class EIMManagerAccount {

	/**
	 * List of the services that are supported to create account
	 */
	private static final int[] uidList;
	/**
	 * Index i of uidList and nameList always refers to the same Uid constant, because both arrays
	 * are filled in one pass in declaration order. For example, index 0 holds 10 and "AIM".
	 */
	private static final String[] nameList;
	private static final File libDirectory;
	static {
		uidList = new int[Uid.values().length];
		nameList = new String[uidList.length];
		int index = 0;
		for (Uid uid : Uid.values()) {
			uidList[index] = uid.getUid();
			nameList[index] = uid.getName();
			++index;
		}
		// A relative path, so every properties file is resolved against the process working
		// directory when the file is opened, not against the location of the classes.
		libDirectory = new File("lib");
	}

	/**
	 * Returns the list of the names of services supported
	 * 
	 * @return a not empty array of names of services
	 */
	public static String[] getListService() {
		// Each call returns a new copy, so callers cannot change the shared static array that
		// later calls return.
		return nameList.clone();
	}

	/**
	 * Returns the list of the identifiers of services supported
	 * 
	 * @return a not empty array of identifiers of services
	 */
	public static int[] getListUidService() {
		return uidList.clone();
	}

	/**
	 * Returns the name of the service corresponding to the unique identifier
	 * passed in parameter
	 * 
	 * @param uidService
	 *            the identifier of the service
	 * @return the name
	 * @throws IllegalArgumentException
	 *             if the identifier is not valid (does not exist)
	 */
	public static String getNameService(int uidService)
			throws IllegalArgumentException {
		return findByUid(uidService).getName();
	}

	/**
	 * Returns the unique identifier of the service corresponding to the name
	 * passed in parameter
	 * 
	 * @param nameService
	 *            the name of the service
	 * @return the identifier of the service
	 * @throws IllegalArgumentException
	 *             if the name is not valid (does not exist)
	 */
	public static int getUidServiceByName(String nameService)
			throws IllegalArgumentException {
		return findByName(nameService).getUid();
	}

	/**
	 * @param uid
	 *            the unique id of the service
	 * @return the corresponding uid with the unique id given in parameter
	 * @throws IllegalArgumentException
	 *             if not found
	 */
	private static Uid findByUid(int uid) {
		// A linear scan is needed because the ids are not contiguous (10, 20, ... 50, 51, 60, 70)
		// and cannot serve as array indexes. If two constants ever shared an id, the first in
		// declaration order would win.
		for (Uid muid : Uid.values()) {
			if (muid.getUid() == uid) {
				return muid;
			}
		}
		throw new IllegalArgumentException("Invalid service uid: " + uid);
	}

	/**
	 * Finds the service whose name matches, ignoring case.
	 * 
	 * @throws IllegalArgumentException
	 *             if not found
	 */
	private static Uid findByName(final String name) {
		for (Uid muid : Uid.values()) {
			// equalsIgnoreCase returns false for a null argument, so a null name ends in
			// IllegalArgumentException rather than NullPointerException.
			if (muid.getName().equalsIgnoreCase(name)) {
				return muid;
			}
		}
		throw new IllegalArgumentException("Invalid service name: " + name);
	}

	/**
	 * Returns the properties file of the service inside the lib directory.
	 */
	private static File getPropertiesFile(Uid uid) {
		// Locale.ENGLISH keeps the file name independent of the default locale, where "I" might
		// not lower-case to "i". For example, GTALK maps to lib/gtalk.properties.
		final String name = uid.getName().toLowerCase(Locale.ENGLISH)
				+ ".properties";
		return new File(libDirectory, name);
	}

	/**
	 * Instantiates a new register account from the unique identifier passed in
	 * parameter
	 * 
	 * @param uidService
	 *            the unique identifier <b>uid</b> of the service
	 * @return the new register account instantiated
	 * @throws IllegalArgumentException
	 *             if the uidService is not valid
	 * @throws UnsupportedOperationException
	 *             if the service is not supported
	 * @see #getUidServiceByName(String)
	 */
	public static final IEIMRegisterAccount createRegister(int uidService)
			throws IllegalArgumentException, UnsupportedOperationException {

		// Unknown ids fail here with IllegalArgumentException before any file or factory is
		// touched. A known id whose factory yields nothing fails below with
		// UnsupportedOperationException instead.
		final Uid uid = findByUid(uidService);
		final File properties = getPropertiesFile(uid);
		AbstractEIMRegisterAccount register = null;
		switch (uid) {
		case AIM:
			register = AimRegisterAccount.createFromFile(properties);
			break;
		case ICQ:
			register = IcqRegisterAccount.createFromFile(properties);
			break;
		case MSN:
			register = MsnRegisterAccount.fromFile(properties);
			break;
		case XMPP:
			register = XmppRegisterAccount.fromFile(properties);
			break;
		case YIM:
			register = YimAccountRegistration.createFromFile(properties);
			break;
		case GTALK:
			register = GtalkAccountRegistration.createFromFile(properties);
			break;
		case FACEBOOK:
			register = FacebookRegisterAccount.create(properties);
			break;
		case MYSPACE:
			register = MySpaceAccount.open(properties);
			break;
		// Reached only by a Uid constant with no case above. The register stays null and the call
		// ends in UnsupportedOperationException.
		default:
			break;
		}
		if (null == register) {
			throw new UnsupportedOperationException("No account registration of service " + uidService);
		}
		return new AccountRegister(uid, register);
	}

	/**
	 * This class does the wrapping of the handler identified from the service
	 * uid.
	 */
	private final static class AccountRegister implements IEIMRegisterAccount {

		AccountRegister(final Uid uid, final AbstractEIMRegisterAccount handler) {
			// Rejects a factory that built a handler for a different service, so the wrapper's uid
			// and its handler's uid always match.
			if (uid != handler.getUid()) {
				throw new IllegalStateException("UIDs differ " + uid + "!="
						+ handler.getUid());
			}
			this.handler = handler;
			this.uid = uid;
		}

		/**
		 * @return the uid of the service managed
		 */
		public final Uid getUid() {
			return uid;
		}

		@Override
		public final void addListener(IEIMListenerRegister listener)
				throws NullPointerException {
			handler.addListener(listener);
		}

		@Override
		public final void cancelRegistration() throws IllegalStateException {
			handler.cancel();
		}

		@Override
		public final String getDescription() {
			return handler.getDescription();
		}

		@Override
		public PropertiesConnection getPropertiesConnectDefault() {
			return handler.getPropertiesConnection();
		}

		/**
		 * {@inheritDoc IEIMRegisterAccount#getState()}
		 */
		@Override
		public final State getState() {
			return handler.getState();
		}
		
		@Override
		public void removeListener(IEIMListenerRegister listener)
				throws NullPointerException {
			handler.removeListener(listener);
		}

		@Override
		public final void startRegistration(IPropertiesConnection connection)
				throws IllegalStateException {
			handler.startRegistration(connection);
		}

		@Override
		public final void submitPage(IEIMPageRegister page)
				throws NullPointerException, IllegalStateException,
				EIMExceptionValidateParam {
			handler.submitPage(page);
		}

		@Override
		public final <T> void updateParam(IEIMPageRegister currentPage,
				EIMKeyAccount<T> key) throws NullPointerException,
				IllegalArgumentException {
			handler.refreshParam(currentPage, key);
		}

		@Override
		public <T> void updateParamKey(IEIMPageRegister currentPage,
				EIMKeyAccount<T> key) throws NullPointerException,
				IllegalArgumentException {
			handler.refreshParamKey(currentPage, key);
		}
		
		@Override
		public final <T> void validateParam(IEIMPageRegister currentPage,
				EIMKeyAccount<T> key, T value) throws NullPointerException,
				EIMExceptionValidateParam {
			handler.registerParam(currentPage, key, value);
		}
		

		@Override
		public final String toString() {
			// getDescription goes to the handler, for example AIM [10] 'description'.
			return uid.getName() + " [" + uid.getUid() + "] '" + getDescription() + '\'';
		}

		/**
		 * The unique identifier of the service managed
		 */
		private final Uid uid;

		/**
		 * The handler that does really the account registration
		 */
		private final AbstractEIMRegisterAccount handler;

	}
}
