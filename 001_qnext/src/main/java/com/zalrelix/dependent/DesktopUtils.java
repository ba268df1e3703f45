package com.zalrelix.dependent;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.filechooser.FileSystemView;

/**
 * Класс для удобной работы с файловым менеджером системы.
 */
final class DesktopUtils {
	private static final boolean enabled = false;

	private static final String HTTP_PROTOCOL = "http";
	private static final String HTTPS_PROTOCOL = "https";
	private static final String FILE_PROTOCOL = "file";

	//**************************
	//* Open file work section *
	//**************************
	private static Method openUrlMethod = null;
	private static Method createImageMethod = null;
	private static Object imageCreator = null;

	static {
		initReflection();
	}

	/**
	 * Looks up macOS-only classes by reflection so this class still loads elsewhere; when a lookup
	 * fails, the matching method stays null and the public calls throw or return null.
	 */
	private static final void initReflection() {
		{
			Class managerClass = null;
			Throwable error = null;
			//* Init method to open url with default web browser
			try {
				managerClass = Class.forName("com.apple.eio.FileManager");
			} catch (ClassNotFoundException ex) {
				error = ex;
			}
			if (null != managerClass) {
				Class argsCls[] = {
					String.class
				};
				try {
					openUrlMethod = managerClass.getMethod("openURL", argsCls);
				} catch (NoSuchMethodException ex) {
					error = ex;
				}
			}
			if (null == openUrlMethod) {
				System.err.println("Cannot init correctly File Manager: " +
					error.toString());
			}
		}
		//* Get Icon image for file
		{
			Class cImageClass = null;
			Throwable error = null;
			try {
				cImageClass = Class.forName("apple.awt.CImage");
			} catch (Throwable ex) {
				error = ex;
			}
			if (null != cImageClass) {
				try {
					Class imageCreatorClass = Class.forName(
						"apple.awt.CImage$Creator");
				final Class imageClassFinal = cImageClass;
				// getCreator is not public, so it is made accessible inside doPrivileged; any
				// failure yields a null creator.
				imageCreator =
					AccessController.doPrivileged(new PrivilegedAction() {
						public Object run() {
							try {
								Method m = imageClassFinal.getDeclaredMethod("getCreator");
								m.setAccessible(true);
								return m.invoke(null);
							}
							catch (Throwable ex) {
								return null;
							}
						}
					});
					if (null != imageCreator) {
						createImageMethod = imageCreatorClass.getMethod(
							"createImageOfFile",
							String.class, Integer.TYPE, Integer.TYPE);
					}
				} catch (Throwable th) {
					error = th;
				}
				// Falls back to methods on CImage itself; for a static method the receiver passed
				// to invoke is ignored.
				if (null == createImageMethod) {
					try {
						createImageMethod = cImageClass.getMethod("createImage",
							String.class, Integer.TYPE, Integer.TYPE);
					} catch (Throwable th) {
						error = th;
					}
				}

				/*
				 * try other
				 */
				if (null == createImageMethod) {
					try {
						createImageMethod = cImageClass.getMethod("createImageOfFile",
							String.class, Integer.TYPE, Integer.TYPE);
					} catch (Throwable th) {
						error = th;
					}
				}
			}
			if (null == createImageMethod) {
				System.err.println("Cannot use system icons. Latest error:  " + error);
				// Clears the creator so it is never used without a method.
				imageCreator = null;
			}
		}
	}

	/**
	 * Посылаем запрос на открытие URL или файла
	 *
	 * @param url String
	 * @throws IOException
	 */
	private static void launch(String url) throws IOException {
		// Any failure inside the reflective call is printed and reported as an IOException.
		if (null == openUrlMethod) {
		   throw new IOException("Current OS does not support File system management!");
		}
		java.io.PrintStream out = System.out;
		try {
			out.println("Try to open: '" + url + '\'');
			Object params[] = { url };
			openUrlMethod.invoke(null, params);
			out.println("Open url '" + url + "' returns without exception");
			return;
		} catch (Throwable th) {
			th.printStackTrace();
		}
		throw new IOException("Cannot open: " + url);
	}

	/**
	 * Подготавливает URL файла для передачи его в запрос на открытие.
	 *
	 * @param file File
	 * @return String
	 */
	private static final String toFileUrl(File file) {
		String url = file.toURI().toString();
		String protocolToFind = FILE_PROTOCOL + ':';
		final int protocolLength = protocolToFind.length();
		if (url.regionMatches(true, 0, protocolToFind, 0, protocolLength)) {
			if (false == url.regionMatches(true, protocolLength, "//", 0, 2)) {
				url = FILE_PROTOCOL + "://" + url.substring(protocolLength);
			}
		} else {
			url = FILE_PROTOCOL + "://" + url;
		}
		return url;
	}

	/**
	 * Open file with default OS applicaton
	 *
	 * @param file File
	 * @throws IOException
	 */
	public static void openFile(File file) throws IOException {
		// Only existence is checked here; openDirectory adds the traversable check.
		if (false == file.exists()) {
			throw new FileNotFoundException("Path does not exists: " + file);
		}

		launch(toFileUrl(file));
	}

	private final static FileSystemView fileSystemView =
		FileSystemView.getFileSystemView();

	/**
	 * Открывает папку, если это возможно
	 *
	 * @param directory File
	 * @throws IOException
	 */
	public static void openDirectory(File directory) throws IOException {
		if (false == fileSystemView.isTraversable(directory).booleanValue()) {
			throw new IOException("Path does not exist or is not traversable: " + directory);
		}
		openFile(directory);
	}

	/**
	 * Try to open url, using http if it has no protocol
	 * @param urlStr to open
	 * @throws IOException
	 */
	public static void openUrl(String urlStr) throws IOException {
		if (null == urlStr) {
			throw new NullPointerException("url");
		}
		/*
		 * We use protocol as search pattern. If the URL is malformed, an exception
		 * will be generated
		 */
		if (-1 == urlStr.indexOf(':')) {
			System.err.println("No protocol in url: '" + urlStr + "'. Use default '" +
						 HTTP_PROTOCOL + '\'');
			 urlStr = HTTP_PROTOCOL + "://" + urlStr;
		}
		openHttpUrl(new URL(urlStr));
	}

	/**
	 * Open URL only, check if protocol is HTTP(S)
	 * @param url URL to open
	 * @throws IOException
	 */
	public static void openHttpUrl(URL url) throws IOException {
		// Only http and https are accepted here; local files go through openFile.
		if (false == url.getProtocol().equalsIgnoreCase(HTTP_PROTOCOL) &&
			false == url.getProtocol().equalsIgnoreCase(HTTPS_PROTOCOL)) {
			throw new MalformedURLException("Invalid protocol: '" + url + '\'');
		}
		launch(url.toExternalForm());
	}

	//******************************
	//* Load image work section
	//******************************

	/**
	 * Get Icon image for file
	 * @param filePath Path to file
	 * @param iconWidth Icon width
	 * @param iconHeight Icon height
	 * @return Icon image, or null if it cannot be loaded.
	 */
	static final Image createFileImage(String filePath, int iconWidth, int iconHeight) {
		/*
		 * Just check arguments
		 */
		if (null == filePath || filePath.length() <= 0) {
			return null;
		}
		if (iconWidth <= 0 || iconHeight <= 0) {
			return null;
		}
		/*
		 * set valid value
		 */
		Image result = null;
		/*
		 * Check if method is initialized.
		 */
		if (null != createImageMethod) {
			/*
			 * Try to load
			 */
			try {
				// Relative paths are resolved against the working directory before the native
				// call.
				filePath = new File(filePath).getAbsolutePath();
				result = (Image)createImageMethod.invoke(imageCreator,
					filePath, iconWidth, iconHeight);
			} catch (Throwable th) {
				/*
				 * Ignored
				 */
			}

		}
		return result;
	}
}
