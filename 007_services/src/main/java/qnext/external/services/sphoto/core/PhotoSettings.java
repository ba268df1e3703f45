/*
 * Holds the photo service's global settings as interface constants. Literal-valued ones are
 * compile-time constants, which Java inlines into every class that uses them, so changing one
 * means recompiling those classes. The rest are read once, when the interface is initialised, from
 * DebugLog properties with the default shown. Changing such a property later has no effect in a
 * running program.
 */
package qnext.external.services.sphoto.core;

import qnext.external.services.common.AppConfig;
import qnext.external.services.develop.debug.DebugLog;

/**
 * Application global configuration settings.
 */
public interface PhotoSettings extends AppConfig
{
	public static final boolean SHOW_DEBUG_OVERLAY = false;

	public static final boolean USE_LEGACY_LOADER = false;

	/**
	 * Read once at initialisation; if the property is absent, false is used.
	 */
	public static final boolean PRINT_IMPROVING_TILES =
		DebugLog.getBooleanProperty("PrintImprovingTiles", false);

	public static final boolean VIEW_SOLID_TILES =
		DebugLog.getBooleanProperty("ViewSolidTiles", false);

	/**
	 * Not compile-time constants because their value is null, so uses read the field rather than
	 * an inlined value.
	 */
	public static final String DEFAULT_ALBUM = null;
	
	public static final String SELECTED_ALBUM = null;

	public static final String LAST_ERROR = null;

	public static final boolean ENABLE_ZOOM = false;

	public static final boolean USE_THREADED_DECODE = false;

	public static final boolean SHOW_GRID = false;
	// default maximum number of entries in the image cache, if not 
	// specified in the user properties
	public static final int DEFAULT_CACHE_SIZE = 20000;

	/**
	 * Falls back to DEFAULT_CACHE_SIZE, 20000 entries, when the property is not set.
	 */
	public static final int MAX_IMAGE_CACHE_ENTRIES = 
		DebugLog.getIntProperty("MaxImageCacheEntries", DEFAULT_CACHE_SIZE);

	public static final boolean ALLOW_RESIZE = false;
	
	public static final String ROI_AND_RESOLUTION_MODE = "RoiAndResolution";

	public static final String ROI_ONLY_MODE = "RoiOnly";
	// Synch mode for image display, allowed values are:
	// ROI_AND_RESOLUTION_MODE
	// ROI_ONLY_MODE
	public static final String SYNCH_MODE = DebugLog.getStringProperty(
		"PhotoSynchMode", ROI_ONLY_MODE);

	public static final boolean TEST_RESOURCE_ENUMERATOR = 
		DebugLog.getBooleanProperty("PhotoTestResourceEnumerator", false);

	public static final boolean MEASURE_RESOURCE_API = 
		DebugLog.getBooleanProperty("PhotoMeasureResourceApi", false);

	public static final boolean START_IN_THUMBNAILS_MODE = 
		DebugLog.getBooleanProperty("PhotoStartInThumbnailsMode", false);
	
	/**
	 * Defaults to 0 when the property is absent.
	 */
	public static final int DEFAULT_RESOURCE_INTERPOLATION =
		DebugLog.getIntProperty("PhotoDefaultResourceInterpolation", 0);
	
	public static final boolean ENABLED = true;
	
	public static final boolean SHOW_TILE_BORDERS = false;
	
	public static final boolean USE_NATIVE_IMAGE_PROC = false;
	

}
