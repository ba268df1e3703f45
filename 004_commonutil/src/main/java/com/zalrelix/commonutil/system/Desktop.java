/*
 * Opens, edits, prints, browses and mails through a platform peer picked once when the class
 * loads. The private constructor picks a peer: on a JRE below 1.6 it uses MacDesktopPeer on a Mac
 * and otherwise none; from 1.6 on it uses JavaAwtDesktopPeer. If no peer is picked or building one
 * throws, peer stays null and isDesktopSupported reports false. The public methods check arguments
 * and support, then delegate to the peer. The peer's invoke looks up the reflected Method for an
 * Action in its methods map and unwraps reflective exceptions.
 */
package com.zalrelix.commonutil.system;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.CommonUtilLog;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for invoking system specific application
 * 
 */
public class Desktop {

	/**
	 * These two fields are declared above INSTANCE because static fields initialize in order and
	 * the constructor behind INSTANCE uses both; moved below it, logger would still be null there.
	 */
	private static final ILogger logger = CommonUtilLog.getLogger();
	private static final boolean logEnabled = logger.canLog("Sys");

	/**
	 * Initialize system desktop singleton
	 * 
	 */
	private static final Desktop INSTANCE = new Desktop();

	/**
	 * the defines list of actions to perform on desktop
	 * 
	 */
	public enum Action {
		/**
		 * Each platform name is spelled like the matching java.awt.Desktop.Action constant, so
		 * String.valueOf of that constant can be looked up with fromPlatformName.
		 */
		OPEN("OPEN"), EDIT("EDIT"), PRINT("PRINT"), BROWSE("BROWSE"), MAIL("MAIL");

		/**
		 * The platform native name of action
		 * 
		 */
		private final String platformName;

		private Action(final String platformName) {
			this.platformName = platformName;
		}

		/**
		 * Exact, case-sensitive match that returns null for an unknown name, so the AWT peer can
		 * skip constants it has no Action for.
		 */
		private final static Action fromPlatformName(final String strNameAction) {
			for (Action action : values()) {
				if (action.platformName.equals(strNameAction)) {
					return action;
				}
			}
			return null;
		}

		/**
		 * Obtains action instance from string representation
		 * 
		 * @param strAction
		 *            action to get
		 * @return instance of action corresponding to string value
		 * @throws IllegalArgumentException
		 *             is string doesn't corresponds to any action defined
		 * @throws NullPointerException
		 *             if <tt>strAction</tt> is <code>null</code>
		 */
		public final static Action fromString(final String strAction)
				throws NullPointerException, IllegalArgumentException {
			if (null == strAction) {
				throw new NullPointerException("strAction");
			}
			// Unlike fromPlatformName, this compares with name() ignoring case, so "browse" gives
			// BROWSE, and it throws instead of returning null.
			for (Action action : values()) {
				if (strAction.equalsIgnoreCase(action.name())) {
					return action;
				}
			}
			throw new IllegalArgumentException("Unknown action " + strAction);
		}
	}

	/**
	 * Base peer that holds only supported actions in methods, so supports is a plain key lookup.
	 * target is the receiver for every reflected call; the Mac peer never sets it, so its method
	 * is invoked with a null receiver.
	 */
	private static class DesktopPeer {
		protected Object target;
		protected final Map<Action, Method> methods = new HashMap<Action, Method>();

		protected DesktopPeer() {
			super();
		}

		public boolean supports(final Action action) {
			return methods.containsKey(action);
		}

		protected void ensureActionSupported(final Action action) {
			if (false == supports(action)) {
				throw new UnsupportedOperationException("Action is not supported " + action);
			}
		}

		/**
		 * Throws UnsupportedOperationException for an unmapped action. A failure inside the called
		 * method is rethrown as is if it is a RuntimeException, Error or IOException.
		 */
		protected void invoke(final Action action, final Object... arguments) throws IOException {
			final Method method;

			if (null == (method = methods.get(action))) {
				throw new UnsupportedOperationException("Action is not supported " + action);
			}
			try {
				method.invoke(target, arguments);
			} catch (IllegalAccessException e) {
				throw new UnsupportedOperationException("Cannot call " + method, e);
			} catch (InvocationTargetException e) {
				final Throwable cause = e.getCause();

				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else if (cause instanceof Error) {
					throw (Error) cause;
				} else if (cause instanceof IOException) {
					throw (IOException) cause;
				}
				// Any other checked cause is wrapped in an IOException that keeps the reflective
				// exception as its cause, so callers only see IOException.
				IOException ioException = new IOException("Error when call " + method);

				ioException.initCause(e);
				throw ioException;
			}
		}

		protected void open(final File file) throws IOException {
			invoke(Action.OPEN, file);
		}

		protected void edit(final File file) throws IOException {
			invoke(Action.EDIT, file);
		}

		protected void print(final File file) throws IOException {
			invoke(Action.PRINT, file);
		}

		protected void browse(final URI uri) throws IOException {
			invoke(Action.BROWSE, uri);
		}

		protected void mail(final URI uri) throws IOException {
			invoke(Action.MAIL, uri);
		}

		@Override
		public String toString() {
			return "Supported actions: " + methods;
		}

		/**
		 * The check runs only when a security manager is installed; without one it does nothing.
		 */
		protected void checkShowWindowPermission() {
			SecurityManager security = System.getSecurityManager();

			if (security != null) {
				security.checkPermission(new AWTPermission("showWindowWithoutWarningBanner"));
			}
		}

		protected void checkExecutePermission() throws SecurityException {
			SecurityManager security = System.getSecurityManager();

			if (security != null) {
				security.checkPermission(new FilePermission("<<ALL FILES>>", "execute"));
			}
		}

		/**
		 * A null file gives NullPointerException and a missing file gives IllegalArgumentException
		 * before any platform call is made.
		 */
		protected static void checkFile(final File file, final boolean checkEditPermission) {
			if (file == null) {
				throw new NullPointerException("file");
			}
			if (!file.exists()) {
				throw new IllegalArgumentException("The file: " + file + " doesn't exist.");
			}
			file.canRead();
			if (checkEditPermission) {
				file.canWrite();
			}
		}
	}

	private static class JavaAwtDesktopPeer extends DesktopPeer {
		JavaAwtDesktopPeer() throws Exception {
			// Reflection lets this class load on a JRE without java.awt.Desktop. getDesktop is
			// static, so it is invoked with a null receiver.
			final Class<?> clsDesktopAwt = Class.forName("java.awt.Desktop");
			final Object objDestkopAwt = clsDesktopAwt
					.getMethod("getDesktop", new Class[0])
					.invoke(null, new Object[0]);

			{ // obtain actions
				final Class<?> clsActionEnum = Class.forName("java.awt.Desktop$Action");
				Method methodActionSupported = objDestkopAwt.getClass().getMethod("isSupported",
						new Class[] { clsActionEnum });

				// Only constants that isSupported reports true get a Method. Unknown names are
				// skipped with the labeled continue. An exception for one constant is printed and
				// the loop goes on, so one failing action does not drop the others.
				outter: for (Object objActionEnum : clsActionEnum.getEnumConstants()) {
					try {
						if (((Boolean) methodActionSupported.invoke(objDestkopAwt,
								new Object[] { objActionEnum })).booleanValue()) {
							final Action action;
							final Method method;

							if (null == (action = Action.fromPlatformName(String
									.valueOf(objActionEnum)))) {
								continue outter;
							}
							switch (action) {
							case OPEN:
								method = clsDesktopAwt.getMethod("open",
										new Class[] { File.class });
								break;
							case EDIT:
								method = clsDesktopAwt.getMethod("edit",
										new Class[] { File.class });
								break;
							case PRINT:
								method = clsDesktopAwt.getMethod("print",
										new Class[] { File.class });
								break;
							case BROWSE:
								method = clsDesktopAwt.getMethod("browse",
										new Class[] { URI.class });
								break;
							case MAIL:
								method = clsDesktopAwt.getMethod("mail",
										new Class[] { URI.class });
								break;
							default:
								throw new IllegalStateException();
							}
							// The Method comes from the class and is later invoked on
							// objDestkopAwt, which becomes target below.
							methods.put(action, method);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// target is set only after all actions are mapped; if an earlier reflective step
			// throws, the whole constructor fails and the Desktop constructor catches it.
			this.target = objDestkopAwt;
		}
	}

	private static class MacDesktopPeer extends DesktopPeer {
		MacDesktopPeer() throws Exception {
			// One openURL(String) method serves four actions. PRINT is never registered, so print
			// reaches the base invoke and throws UnsupportedOperationException.
			final Method method = Class.forName("com.apple.eio.FileManager").getMethod("openURL",
					new Class[] { String.class });

			methods.put(Action.OPEN, method);
			methods.put(Action.BROWSE, method);
			methods.put(Action.EDIT, method);
			methods.put(Action.MAIL, method);
		}

		private void invokeWithString(final Action action, final String str) throws IOException {
			super.invoke(action, str);
		}

		/**
		 * Checks run in this order: window and execute permissions, action support, then file
		 * checks. EDIT passes true to checkFile, the other actions false. A file becomes a file
		 * URL and a URI its toString before the call.
		 */
		private void invokeFor(final Action action, final Object target) throws IOException {
			final String str;

			checkShowWindowPermission();
			checkExecutePermission();
			ensureActionSupported(action);
			if (target instanceof File) {
				File file = (File) target;

				checkFile(file, Action.EDIT == action);
				str = toFileUrl(file);
			} else {
				str = ((URI) target).toString();
			}
			invokeWithString(action, str);
		}

		@Override
		protected void open(final File file) throws IOException {
			invokeFor(Action.OPEN, file);
		}

		@Override
		protected void edit(final File file) throws IOException {
			invokeFor(Action.EDIT, file);
		}

		@Override
		protected void browse(final URI uri) throws IOException {
			invokeFor(Action.BROWSE, uri);
		}

		@Override
		protected void mail(final URI uri) throws IOException {
			invokeFor(Action.MAIL, uri);
		}

		private final static String toFileUrl(final File file) {
			String strUrl = file.toURI().toString();
			final String strProtocol = "file:";
			int lenProtocol = strProtocol.length();

			if (strUrl.regionMatches(true, 0, "file:", 0, lenProtocol)) {
				if (!strUrl.regionMatches(true, lenProtocol, "//", 0, 2)) {
					strUrl = "file://" + strUrl.substring(lenProtocol);
				}
			} else {
				strUrl = "file://" + strUrl;
			}
			return strUrl;
		}
	}

	protected static final String HTTP = "http";
	protected static final String HTTPS = "https";
	protected static final String FILE = "file";

	private final DesktopPeer peer;

	private Desktop() {
		final SystemInfo info = SystemInfo.getInfo();
		DesktopPeer peerTry = null;

		try {
			// The JRE version is compared with 1.6.0, which decides between the reflective AWT
			// peer and the Mac fallback.
			if (info.getVersionJre().compareTo(new Version(1, 6, 0)) < 0) {
				if (info.isMac()) {
					peerTry = new MacDesktopPeer();
				} else {
					logger.traceWarn("Sys", "Desktop is not supported on given system: " + info);
					peerTry = null;
				}
			} else {
				peerTry = new JavaAwtDesktopPeer();
			}
			if (logEnabled) {
				logger.traceInfo("Sys", "Initialize desktop on system " + info + ": "
						+ peerTry);
			}
		}
		// skip exceptions
		catch (Throwable e) {
			// Catching Throwable leaves peerTry null, so a failing peer marks the desktop as
			// unsupported instead of failing class initialization.
			logger.traceErr("Sys", e);
		}
		this.peer = peerTry;
	}

	/**
	 * isDesktopSupported is checked first, so a null peer is never dereferenced.
	 */
	public boolean isSupported(Action paramAction) {
		return isDesktopSupported() && this.peer.supports(paramAction);
	}

	private void ensureSupported() {
		if (false == isDesktopSupported()) {
			throw new UnsupportedOperationException("Desktop is not supported for system: "
					+ SystemInfo.getInfo());
		}
	}

	public void open(File paramFile) throws NullPointerException,
			UnsupportedOperationException, IllegalArgumentException,
			SecurityException, IOException {
		// Here support is checked before the null argument, while edit and print check null first.
		// So a null file on an unsupported system throws a different exception depending on the
		// method.
		ensureSupported();
		if (null == paramFile) {
			throw new NullPointerException("file");
		}
		this.peer.open(paramFile);
	}

	public void edit(File paramFile) throws IOException {
		if (null == paramFile) {
			throw new NullPointerException("file");
		}
		ensureSupported();
		this.peer.edit(paramFile);
	}

	public void print(File paramFile)
			throws UnsupportedOperationException, SecurityException,
			IllegalArgumentException, NullPointerException, IOException {
		if (null == paramFile) {
			throw new NullPointerException("file");
		}
		ensureSupported();
		this.peer.print(paramFile);
	}

	public void browse(URI paramURI) throws UnsupportedOperationException,
			SecurityException, IllegalArgumentException,
			NullPointerException, IOException {
		if (null == paramURI) {
			throw new NullPointerException("uri");
		}
		ensureSupported();

		final String str = paramURI.toURL().getProtocol();

		if (null == str
				|| (false == str.equalsIgnoreCase(HTTP)
						&& false == str.equalsIgnoreCase(HTTPS))) {
			throw new MalformedURLException(
					"Invalid protocol in uri: '" + paramURI + '\'');
		}
		this.peer.browse(paramURI);
	}

	public void browse(URL paramURL)
			throws UnsupportedOperationException, SecurityException,
			NullPointerException, IOException {
		if (null == paramURL) {
			throw new NullPointerException("url");
		}

		final URI uriTarget;

		try {
			// A URL that cannot become a URI is reported as MalformedURLException with the
			// original cause. A valid one goes through browse(URI), so the same protocol check
			// applies.
			uriTarget = paramURL.toURI();
		} catch (URISyntaxException e) {
			MalformedURLException se;

			(se = new MalformedURLException(
					"Cannot obtain URI from URL " + paramURL)).initCause(e);
			throw se;
		}
		browse(uriTarget);
	}

	public void mail(URI paramURI) throws UnsupportedOperationException,
			SecurityException, IllegalArgumentException,
			NullPointerException, IOException {
		if (null == paramURI) {
			throw new NullPointerException("mailtoURI");
		}

		// The scheme is checked before ensureSupported, so a non-mailto URI is rejected even when
		// the desktop is unsupported.
		String strProtocol = paramURI.getScheme();

		if (null == strProtocol
				|| false == strProtocol.equalsIgnoreCase("mailto")) {
			throw new MalformedURLException(
					"Invalid mail URI: '" + paramURI + '\'');
		}
		ensureSupported();
		this.peer.mail(paramURI);
	}

	/**
	 * The peer is fixed when the class loads, so this answer does not change while the program
	 * runs.
	 */
	public static boolean isDesktopSupported() {
		return null != INSTANCE.peer;
	}

	public static final Desktop getDesktop() {
		return INSTANCE;
	}
}
