package qnext.external.services.common.gui.skin;

import java.util.HashMap;
import java.util.Map;

import qnext.services.api.SkinAPI;

/**
 * Labels of the service views, taken from the skin's string table. Each label has an id that
 * getResourceId hands out for its string table key; subclasses add their own keys the same way.
 */
public class SkinLabels
{
	protected static final boolean debugEnabled = false;

	/**
	 * String table key of each id.
	 */
	protected static final Map resourceStrings = new HashMap();
	private static int nextId = 0;

	/**
	 * Order matters: each constant below takes the next entry through keyIndex++.
	 */
	private static final String[] resourceKeys = new String[] {
		"IDS_SRV_FT_COLUMN_FILE",
		"IDS_SRV_FT_COLUMN_NAME",
		"IDS_SRV_FT_COLUMN_SIZE",
		"IDS_SRV_FT_COLUMN_TIME",
		"IDS_SRV_FT_COLUMN_SPEED",
		"IDS_SRV_FT_COLUMN_PROGRESS",
		"IDS_SRV_FT_DLG_TITLE",
		"IDS_SRV_FT_SELECT_FOLDER",
		"ft.queued",
		"ft.pending.accept",
		"ft.accept.remove",
		"ft.declined",
		"ft.sending",
		"ft.connecting",
		"ft.incomplete",
		"ft.success", // state 11, a transfer done (as the file share's status table has it)
		"ft.local.pause", // state 12, paused
		"ft.negotiating",
		"ft.reconnect",
		"ft.receiving",
		"IDS_SRV_FT_STATE_HANDSHAKING",
		"IDS_SRV_FT_STATE_UNRECOGNIZED",
		"IDS_SRV_VERSION_ERROR_TITLE",
		"IDS_SRV_VERSION_ERROR_MESSAGE",
		"IDS_SRV_TABLE_KEY",
		"IDS_SRV_TABLE_VALUE",
		"IDS_SRV_NO_IMAGE",
		"IDS_SRV_SAVE_ERROR_TITLE",
		"IDS_SRV_SAVE_ERROR_MESSAGE"};

	static int keyIndex = 0;

	public static final Integer COLUMN_FILE = getResourceId(resourceKeys, keyIndex++);
	public static final Integer COLUMN_NAME = getResourceId(resourceKeys, keyIndex++);
	public static final Integer COLUMN_SIZE = getResourceId(resourceKeys, keyIndex++);
	public static final Integer COLUMN_TIME = getResourceId(resourceKeys, keyIndex++);
	public static final Integer COLUMN_SPEED = getResourceId(resourceKeys, keyIndex++);
	public static final Integer COLUMN_PROGRESS = getResourceId(resourceKeys, keyIndex++);
	public static final Integer FILE_TRANSFERS = getResourceId(resourceKeys, keyIndex++);
	public static final Integer SELECT_FOLDER = getResourceId(resourceKeys, keyIndex++);
	public static final Integer PENDING_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer STATE_1_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer STATE_2_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer STATE_3_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer ACCEPTED_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer STATE_7_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer STATE_10_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer FAILED_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer COMPLETED_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer STATE_13_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer STATE_14_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer TRANSFERRING_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer HANDSHAKING_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer UNRECOGNIZED_STATE_LABEL = getResourceId(resourceKeys, keyIndex++);
	public static final Integer ERROR_TITLE_KEY = getResourceId(resourceKeys, keyIndex++);
	public static final Integer ERROR_MESSAGE_KEY = getResourceId(resourceKeys, keyIndex++);
	public static final Integer KEY = getResourceId(resourceKeys, keyIndex++);
	public static final Integer VALUE = getResourceId(resourceKeys, keyIndex++);
	public static final Integer NO_IMAGE_ID = getResourceId(resourceKeys, keyIndex++);
	public static final Integer SAVE_ERROR_TITLE = getResourceId(resourceKeys, keyIndex++);
	public static final Integer SAVE_ERROR_MESSAGE = getResourceId(resourceKeys, keyIndex++);

	/**
	 * A new id for keys[index].
	 */
	protected static synchronized Integer getResourceId(String[] keys, int index)
	{
		Integer id = new Integer(nextId++);
		resourceStrings.put(id, keys[index]);
		return id;
	}

	/**
	 * The string table key of an id, or null for an unknown id.
	 */
	public static synchronized String getKey(Integer id)
	{
		return (String) resourceStrings.get(id);
	}

	/**
	 * The skin's text for the label id (the skin answers the key itself when it has no entry).
	 */
	public static String getLabel(SkinAPI api, Integer id)
	{
		return api.getSkin().findStringTableEntry(getKey(id));
	}

	public static String getString(SkinAPI api, Integer id)
	{
		return getLabel(api, id);
	}

	public static String get(SkinAPI api, Integer id)
	{
		return getLabel(api, id);
	}
}
