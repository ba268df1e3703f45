package qnext.external.services.sphoto.slideshow;

import qnext.external.services.common.gui.skin.SkinLabels;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.LibConfig;

/**
 * Resolves each photo resource key to an id through getResourceId at class initialization.
 */
public class PhotoSkinLocale extends SkinLabels {

    /**
     * Order matters. Each constant below takes the next entry through keyIndex++. Inserting,
     * removing or moving a key here without the matching constant in the same place shifts every
     * later id.
     */
    private static final String[] resourceKeys = new String[]{
        "IDS_PH_FULLVIEW_DLG_TITLE",
        "IDS_PH_COM_SLIDE_SHOW_DLG_TITLE",
        "IDS_PH_COM_TOT_THUMBNAIL_FULL_VIEW",
        "IDS_PH_COM_DV_NAME",
        "IDS_PH_COM_DV_TYPE",
        "IDS_PH_COM_DV_SIZE",
        "IDS_PH_COM_DV_DIMENSIONS",
        "IDS_PH_COM_DV_DATE",
        "IDS_PH_COM_PROP_MPX",
        "IDS_PH_COM_PROP_BITS",
        "IDS_PH_COM_PROP_FILE_NAME",
        "IDS_PH_COM_PROP_IMAGE_SIZE",
        "IDS_PH_COM_PROP_DATE_MODIF",
        "IDS_PH_COM_PROP_FILE_SIZE",
        "IDS_PH_COM_PROP_DEPTH",
        "IDS_PH_COM_PROP_ROTATION",
        "IDS_PH_COM_PROP_ROTATION_UNIT",
        "IDS_PH_COM_PROP_ENCODING",
        "IDS_PH_COM_PROP_FRAME_RATE",
        "IDS_PH_COM_PROP_FRAME_RATE_UNIT",
        "IDS_PH_COM_PROP_TYPE",
        "IDS_PH_COM_TOT_THUMB",
        "IDS_PH_CLN_DOWNLOAD_MAMAGER_DLG_TITLE",
        "IDS_PH_CLN_DOWNLOAD_MAMAGER_DLG_SUBTITLE",
        "IDS_PH_CLN_ERR_SAVE_VIEW",
        "IDS_PH_CLN_LOADING",
        "IDS_PH_CFG_PROPERTIES_DLG_TITLE",
        "IDS_PH_WZD_DEFAULT_ALBUM_NAME",
        "IDS_PH_WZD_NO_SHARED_IMAGES_ERROR",
        "IDS_PH_WZD_LABEL_IMAGE_COUNT",
        "IDS_PH_WZD_BTN_ZOOM_IN",
        "IDS_PH_WZD_BTN_ZOOM_OUT",
        "IDS_PH_DRM_TITLE",
        "IDS_PH_MSG_IN_CONTROL",
        "IDS_PH_MSG_UNDER_CONTROL",
        "IDS_PH_MSG_NO_CONTROL",
        "IDS_PH_MSG_TITLE_CONTROL",
        "IDS_MSG_SAVE_IMAGE_DEST_FILE"};

    /**
     * Static fields initialize in textual order, so this counter and the array above must be
     * declared before the constants. For example, FULLVIEW_DLG_TITLE_ID reads index 0 and
     * SLIDE_SHOW_DLG_TITLE_ID reads index 1. SAVE_IMAGE_DEST_FILE_ID reads index 37, which leaves
     * keyIndex at 38, the length of the array.
     */
    static int keyIndex = 0;

    /**
     * The IDS_PH_FULLVIEW_DLG_TITLE resource id.
     */
    public static final Integer FULLVIEW_DLG_TITLE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_SLIDE_SHOW_DLG_TITLE resource id.
     */
    public static final Integer SLIDE_SHOW_DLG_TITLE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_TOT_THUMBNAIL_FULL_VIEW resource id.
     */
    public static final Integer TOT_THUMBNAIL_FULL_VIEW_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_DV_NAME resource id.
     */
    public static final Integer DV_NAME_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_DV_TYPE resource id.
     */
    public static final Integer DV_TYPE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_DV_SIZE resource id.
     */
    public static final Integer DV_SIZE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_DV_DIMENSIONS resource id.
     */
    public static final Integer DV_DIMENSIONS_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_DV_DATE resource id.
     */
    public static final Integer DV_DATE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_MPX resource id.
     */
    public static final Integer PROP_MPX_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_BITS resource id.
     */
    public static final Integer PROP_BITS_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_FILE_NAME resource id.
     */
    public static final Integer PROP_FILE_NAME_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_IMAGE_SIZE resource id.
     */
    public static final Integer PROP_IMAGE_SIZE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_DATE_MODIF resource id.
     */
    public static final Integer PROP_DATE_MODIF_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_FILE_SIZE resource id.
     */
    public static final Integer PROP_FILE_SIZE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_DEPTH resource id.
     */
    public static final Integer PROP_DEPTH_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_ROTATION resource id.
     */
    public static final Integer PROP_ROTATION_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_ROTATION_UNIT resource id.
     */
    public static final Integer PROP_ROTATION_UNIT_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_ENCODING resource id.
     */
    public static final Integer PROP_ENCODING_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_FRAME_RATE resource id.
     */
    public static final Integer PROP_FRAME_RATE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_FRAME_RATE_UNIT resource id.
     */
    public static final Integer PROP_FRAME_RATE_UNIT_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_PROP_TYPE resource id.
     */
    public static final Integer PROP_TYPE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_COM_TOT_THUMB resource id.
     */
    public static final Integer TOT_THUMB_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_CLN_DOWNLOAD_MAMAGER_DLG_TITLE resource id.
     */
    public static final Integer DOWNLOAD_MANAGER_DLG_TITLE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_CLN_DOWNLOAD_MAMAGER_DLG_SUBTITLE resource id.
     */
    public static final Integer DOWNLOAD_MANAGER_DLG_SUBTITLE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_CLN_ERR_SAVE_VIEW resource id.
     */
    public static final Integer ERR_SAVE_VIEW_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_CLN_LOADING resource id.
     */
    public static final Integer LOADING_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_CFG_PROPERTIES_DLG_TITLE resource id.
     */
    public static final Integer PROPERTIES_DLG_TITLE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_WZD_DEFAULT_ALBUM_NAME resource id.
     */
    public static final Integer DEFAULT_ALBUM_NAME_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_WZD_NO_SHARED_IMAGES_ERROR resource id.
     */
    public static final Integer NO_SHARED_IMAGES_ERROR_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_WZD_LABEL_IMAGE_COUNT resource id.
     */
    public static final Integer LABEL_IMAGE_COUNT_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_WZD_BTN_ZOOM_IN resource id.
     */
    public static final Integer BTN_ZOOM_IN_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_WZD_BTN_ZOOM_OUT resource id.
     */
    public static final Integer BTN_ZOOM_OUT_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_DRM_TITLE resource id.
     */
    public static final Integer DRM_TITLE_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_MSG_IN_CONTROL resource id.
     */
    public static final Integer MSG_IN_CONTROL_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_MSG_UNDER_CONTROL resource id.
     */
    public static final Integer MSG_UNDER_CONTROL_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_MSG_NO_CONTROL resource id.
     */
    public static final Integer MSG_NO_CONTROL_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_PH_MSG_TITLE_CONTROL resource id.
     */
    public static final Integer MSG_TITLE_CONTROL_ID = getResourceId(resourceKeys, keyIndex++);
    /**
     * The IDS_MSG_SAVE_IMAGE_DEST_FILE resource id.
     */
    public static final Integer SAVE_IMAGE_DEST_FILE_ID = getResourceId(resourceKeys, keyIndex++);

    // Static initializer
    static {
        // This block is textually last, so it runs after every constant has been resolved. The
        // logged size therefore reflects all the lookups above.
        if (debugEnabled) {
            DebugLog.log(LibConfig.debugCategory, "SkinLocalePhoto loaded, resourceStrings - " + resourceStrings.size());
        }
    }
}
