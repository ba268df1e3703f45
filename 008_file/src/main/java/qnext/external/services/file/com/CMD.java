/*
 * Defines three-digit string codes and a seven-character separator for a delimited text message
 * format, plus two helpers that read such a message one field at a time. A caller can take the
 * leading field with getFirstParameter, then drop it with deleteFirstParameter and repeat on the
 * remainder. Both helpers search for the first separator only, so a field must not itself contain
 * the separator text.
 */
package qnext.external.services.file.com;

public class CMD
{
	/**
	 * The Java literal holds one backslash, so the separator is the seven characters <#/:\#>, and
	 * deleteFirstParameter skips exactly that many.
	 */
	public static final String SEPARATOR="<#/:\\#>";


	/**
	 * Each code is a distinct zero-padded three-digit string, so codes compare by string equality
	 * and not by number.
	 */
	public static final String S_GET_ROOT_FOLDER="001";
	public static final String C_ROOT_UPDATED="002";
	public static final String C_ROOT_FOLDER_ATTRIBUTE="003";
	public static final String C_FILE_ATTRIBUTE="004";

	//Local folder system changed:
	public static final String C_FOLDER_UPDATED="005";

	// Refresh selected remote folder view
	public static final String C_UPDATE_REMOTE_VIEW="006";
	public static final String S_UPDATE_REMOTE_VIEW="007";

	// Get child directories and files under a parent file node
	public static final String S_GET_DIRECTORY_CHILDREN="008";

	// Get multiple child files under a parent file node for downloading on remote
	public static final String S_GET_DIRECTORY_DOWNLOAD_FILES="009";

	//Add a file for downloading
	public static final String C_CHILD_DOWNLOAD_FILE="010";
	public static final String C_CHILD_DOWNLOAD_PATH="011";
	public static final String C_CHILD_DOWNLOAD_PATH_TAG="012";

	// File does not exist
	public static final String C_CHILD_DOWNLOAD_FILE_NOT_EXIST="013";

	public static final String S_ADD_DOWNLOAD_FILE="014";

	public static final String S_SET_UPLOAD_FILE="015";

	public static final String C_UPLOAD_FILE="016";

	public static final String S_ROOT_SEARCH="017";

	public static final String S_INIT_SEARCH="018";

	public static final String S_ADD_SEARCH_FOLDER="019";
	public static final String S_SET_SEARCH_NAME="020";
	public static final String S_START_SEARCH="021";
	public static final String C_SEARCH_FINISHED="022";
	public static final String S_DO_DELETE_FOLDER="023";

	public static final String S_HASH_DATA="025";

	public static final String C_NEED_REFRESH_LIST="026";

	public static final String C_SET_LEVEL_FILES_COUNT="027";

	// Get server uid
	public static final String S_GET_SERVER_UID="028";
	public static final String C_SET_SERVER_UID="029";
	public static final String S_GET_FILE_ICONS_EXCL="030";
	public static final String S_GET_FILE_ICONS_EXT="031";

	public static final String C_FILE_ICONS_EXCL="032";
	public static final String C_FILE_ICONS_EXT="033";
	public static final String C_FILE_ICON_BIG="034";
	public static final String C_FILE_ICON_SMALL="035";

	// Create New Folder
	public static final String S_DO_NEW_FOLDER="036";
	public static final String S_DO_RENAME_FOLDER="037";
	

	// Parameters:
	public static String getFirstParameter(String data)
	{
		String ret;
		// Returns everything before the first separator, for example "a" from "a<#/:\#>b". If the
		// separator is missing, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException; a null argument throws NullPointerException.
		ret=data.substring(0,data.indexOf(SEPARATOR));
		return ret;
	}

	public static String deleteFirstParameter(String data)
	{
		String ret;
		// Returns everything after the first separator, so "a<#/:\#>b<#/:\#>c" becomes
		// "b<#/:\#>c". If the separator is missing, the start index is -1 + 7 = 6, so the first
		// six characters are dropped, or an exception is thrown if the string is shorter.
		ret=data.substring(data.indexOf(SEPARATOR)+SEPARATOR.length());
		return ret;
	}

}
