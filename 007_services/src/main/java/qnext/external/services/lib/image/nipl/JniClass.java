/*
 * Base for Java objects backed by a native instance. The static flag records whether NativeLoader
 * managed to load the library, and JpegUtils.decodeImage checks it. Construction creates the
 * native object through createNative and throws NativeImageException on a non-success code, and
 * destroy frees it under a lock on handle.
 */
package qnext.external.services.lib.image.nipl;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.loader.NativeLoader;

public abstract class JniClass {

	static {
		DebugLog.init("NIPL", System.out, 0);
	}
	
	private static boolean libLoaded = false;
	
	public static boolean isLibLoaded() {
		return libLoaded;
	}
	
	public static void load(String name, String path) {
		// The flag reflects only the latest call, so a failed load sets it back to false.
		libLoaded = (new NativeLoader(name, path)).load();
	}
	
	/**
	 * Field initializers run before the constructor body, so handle and classId are both set when
	 * createNative runs. getClassId is called before the subclass's own fields are initialized, so
	 * it must return a constant, as JniGraphImage does with CLASS_ID.
	 */
	protected Handle handle = new Handle();

	private volatile int classId = getClassId();
	
	static native int getHandleLenNative();

	protected native int createNative(NativeObject params);
	
	protected native int callNative(int opId, NativeObject params);

	protected native int destroyNative();

	protected abstract int getClassId();

	protected JniClass() throws NativeImageException {
		int result = StatusCode.SUCCESS;
		
		synchronized(handle) {
			result = createNative(null);
		}
				
		if (StatusCode.SUCCESS != result) {
	    	throw new NativeImageException(result);
		}
	}

	public void destroy() {
		// Nulling handle makes a second destroy a no-op, so destroyNative runs at most once.
		if (null != handle) {
			synchronized(handle) {
				destroyNative();
				handle = null;
			}
		}
	}
}
