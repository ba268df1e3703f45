/*
 * Reads localized strings and rollover colors from a Skin once, in the constructor, into public
 * final fields. It also parses named skin constants into Color or int values on demand. Static
 * flags switch tracing, and static constants hold resource and folder names and limits. Each parse
 * method writes a message to System.err and returns a fallback, null or 0, when a constant is
 * missing or malformed.
 */
package qnext.external.services.file.com;

import com.zalrelix.skin.Skin;

import java.awt.Color;
import java.util.StringTokenizer;

public class IND   {
  /**
   * These trace flags are static and mutable, so setting one affects every user of the class.
   */
  public static boolean TRACE_VIRTUAL = false;
  public static boolean TRACE_BACK_SCANNER = false;  
  public static boolean TRACE_SERVER_MESSAGES = false;  
  public static boolean TRACE_CLIENT_MESSAGES = false;    
  public static boolean TRACE_MOBILE_MESSAGES = false;    
	public static final  String JAR_VERSION = "03.00.005.0116";
	public static final String RESOURCE_LOCATION = "qnext/external/services/file/resource";
	public static final String STR_PATH_QNEXT_FILES = "files";
	public static final String STR_NEW_FOLDER = "New Folder";

	public static final int MAX_LEVEL_FILES = 64000;
    public static final int IMAGE_MASK_DX = 10;
	public static final int IMAGE_MASK_DY = 10;  
	public final String IDS_FTP_PARENT_DIRECTORY;
	public final String IDS_FTP_ROOT_DIRECTORY;
	public final String IDS_FTP_SELECT_FOLDER;
	public final String IDS_FTP_SEARCH_RESULT;
	public final String IDS_FTP_DATE_MODIFIED;
	public final String IDS_FTP_DATE_CREATED;
	public final String IDS_FTP_FILE_FOLDER;
	public final String IDS_FTP_FOLDER_NOT_SET;
	public final String IDS_FTP_NO_ACTIVE_FILE_TRANSFER;
	public final String IDS_FTP_ROOT;
	public final String IDS_FTP_NAME;
	public final String IDS_FTP_SIZE;
	public final String IDS_FTP_DATE;
	public final String IDS_FTP_TYPE;
	public final String IDS_FTP_STATUS;
	public final String IDS_FTP_REMOVED;
	public final String IDS_ERROR_FOLDER_NAME;           
	public final String IDS_FTP_DUBLICATED_SHARED_CONTENT;
	public final java.awt.Color COLOR_ITEM_ROLLOVER;
	public final java.awt.Color COLOR_ITEM_ROLLOVER_BORDER;
	public final String sB;
	public final String sKB;
	public final String sMB;
	private final Skin skin;

	/**
	 * Every entry is looked up once here; the fields are final, so later changes in the skin are
	 * not reflected.
	 */
	public IND(Skin skin) {
		this.skin = skin;
		sB = skin.findStringTableEntry("ft.B");
		sKB = skin.findStringTableEntry("ft.KB");
		sMB = skin.findStringTableEntry("ft.MB");
		IDS_FTP_NAME = skin.findStringTableEntry("IDS_FTP_NAME");
		IDS_FTP_SIZE = skin.findStringTableEntry("IDS_FTP_SIZE");
		// IDS_FTP_DATE is read from the same key as IDS_FTP_DATE_MODIFIED, so both hold the same
		// text.
		IDS_FTP_DATE = skin.findStringTableEntry("IDS_FTP_DATE_MODIFIED");
		IDS_FTP_TYPE = skin.findStringTableEntry("IDS_FTP_TYPE");
		IDS_FTP_STATUS = skin.findStringTableEntry("IDS_FTP_STATUS");
		IDS_FTP_FOLDER_NOT_SET = skin.findStringTableEntry("IDS_FTP_FOLDER_NOT_SET");
		IDS_FTP_NO_ACTIVE_FILE_TRANSFER = skin.findStringTableEntry("IDS_FTP_NO_ACTIVE_FILE_TRANSFER");
		IDS_FTP_PARENT_DIRECTORY = skin.findStringTableEntry("IDS_FTP_PARENT_DIRECTORY");
		IDS_FTP_ROOT_DIRECTORY = skin.findStringTableEntry("IDS_FTP_ROOT_DIRECTORY");
		IDS_FTP_ROOT = skin.findStringTableEntry("IDS_FTP_ROOT");
		// Filled from the "ft.browse" key rather than a key matching its field name.
		IDS_FTP_SELECT_FOLDER = skin.findStringTableEntry("ft.browse");
		IDS_FTP_SEARCH_RESULT = skin.findStringTableEntry("IDS_FTP_SEARCH_RESULT");
		IDS_FTP_DATE_MODIFIED = skin.findStringTableEntry("IDS_FTP_DATE_MODIFIED");
		IDS_FTP_DATE_CREATED = skin.findStringTableEntry("IDS_FTP_DATE_CREATED");
		IDS_FTP_FILE_FOLDER = skin.findStringTableEntry("IDS_FTP_FILE_FOLDER");
		IDS_FTP_REMOVED = skin.findStringTableEntry("IDS_FTP_REMOVED");

		IDS_ERROR_FOLDER_NAME = skin.findStringTableEntry("IDS_ERROR_FOLDER_NAME");
		IDS_FTP_DUBLICATED_SHARED_CONTENT = skin.findStringTableEntry("IDS_FTP_DUBLICATED_SHARED_CONTENT");

		COLOR_ITEM_ROLLOVER = skin.resolveColor("Focus.Rollover", java.awt.Color.BLACK);
		COLOR_ITEM_ROLLOVER_BORDER = skin.resolveColor("Focus.Rollover.Border", java.awt.Color.BLACK);
	}


	/**
	 * Spaces are removed and the value is split on commas; the first three tokens become red,
	 * green and blue, so "12, 34, 56" gives Color(12,34,56) and extra tokens are ignored. Too few
	 * tokens, non-numbers or values outside 0-255 throw inside the try and lead to null.
	 */
	public Color getColorRGB(String name) {
		String v = skin.findConstant(name);
		if (v != null) {
			v = v.replaceAll(" ", "");
			try {
				StringTokenizer tokenizer = new StringTokenizer(v, ",");
				String redText = tokenizer.nextToken();
				String greenText = tokenizer.nextToken();
				String blueText = tokenizer.nextToken();
				int red = Integer.parseInt(redText);
				int green = Integer.parseInt(greenText);
				int blue = Integer.parseInt(blueText);
				return new Color(red, green, blue);
			} catch (Exception e) {
			}
		}
		System.err.println("Skin Color RGB constant error: " + name + "(" + v + ")");
		return null;
	}


	/**
	 * Same parsing as getColorRGB, but a fourth token is required and is used as alpha, e.g.
	 * "0,0,0,128".
	 */
	public Color getColorRGBA(String name) {
		String v = skin.findConstant(name);
		if (v != null) {
			v = v.replaceAll(" ", "");
			try {
				StringTokenizer tokenizer = new StringTokenizer(v, ",");
				String redText = tokenizer.nextToken();
				String greenText = tokenizer.nextToken();
				String blueText = tokenizer.nextToken();
				String alpha = tokenizer.nextToken();
				int red = Integer.parseInt(redText);
				int green = Integer.parseInt(greenText);
				int blue = Integer.parseInt(blueText);
				int af = Integer.parseInt(alpha);
				return new Color(red, green, blue, af);
			} catch (Exception e) {
			}
		}
		System.err.println("Skin Color RGBA constant error: " + name + "(" + v + ")");
		return null;
	}


	/**
	 * Returns 0 on failure, which callers cannot tell apart from a constant whose value is 0.
	 */
	public int getIntConstant(String name) {
		String v = skin.findConstant(name);
		if (v != null) {
			try {
				v = v.replaceAll(" ", "");
				return Integer.parseInt(v);
			} catch (Exception e) {
			}
		}
		System.err.println("Skin Constant error: " + name + "(" + v + ")");
		return 0;
	}

}
