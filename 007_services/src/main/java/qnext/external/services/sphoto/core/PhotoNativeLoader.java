/*
 * Loads the native image library through JniClass unless it is already loaded. If it is still not
 * loaded afterwards, prints a notice built from module text 3 and lets the program carry on
 * without native code.
 */
package qnext.external.services.sphoto.core;

import qnext.external.services.lib.core.util.SystemUtils;
import qnext.external.services.lib.image.nipl.JniClass;

public class PhotoNativeLoader {

	private final static String LIBRARY_NAME = "JavaImageProc";

	private PhotoNativeLoader()
	{

	}

	public static void loadNativeLibrary()
	{
		// Load the native library unless it is already loaded.
		if (!JniClass.isLibLoaded()) {
			JniClass.load(LIBRARY_NAME, SystemUtils.getLibraryPath());
			// The flag is checked again after the load attempt, and that check is how a failed
			// load is detected.
			if (!JniClass.isLibLoaded()) {
				String message = PhotoModule.getInstance().getText(3);
				System.out.println(message + " runs without native code.");
			}
		}

	}

}
