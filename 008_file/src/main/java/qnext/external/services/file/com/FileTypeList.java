/*
 * Maps browser entries to icons, looking up local files by path and using icons supplied later for
 * entries marked as server entries. setFolderIcons tags each child of a folder and queues each
 * extension, and each .exe path, that has no icon yet. updateServerIcons then consumes the head of
 * one queue per call and stores the icon pair in parallel vectors that getImage searches by index.
 * getMaskIcon picks an overlay from the entry's state.
 */
package qnext.external.services.file.com;

import com.zalrelix.skin.Skin;

import java.util.Vector;

import javax.swing.ImageIcon;

import qnext.services.api.BaseAPI;

/**
 * This represents a collection of extensions and their paths and a collection
 * of icons.
 */
public class FileTypeList
{
	public static final int		FOLDER				= 0;
	public static final int		FOLDER_UPLOAD		= 1;
	public static final int		BACK				= 2;
	public static final int		SEARCH				= 3;
	public static final int		REMOVED_FOLDER		= 4;
	public static final int		REMOVED_FILE		= 5;
	public static final int		FILE				= 6;
	public static final int		ROOT				= 7;
	
	/**
	 * These icons are static but filled by the constructor, so every instance shares them and each
	 * new instance replaces them; getFolderDefaultIcon returns null until one has been built.
	 */
	private static ImageIcon	backIcon;
	private static ImageIcon	uploadIcon;
	private static ImageIcon	missingIcon;
	private static ImageIcon	searchIcon;
	private static ImageIcon	defaultFolderIcon;
	private static ImageIcon	defaultFolderIconLarge;
	private static ImageIcon	defaultFileIcon;
	private static ImageIcon	defaultFileIconLarge;
	
	/**
	 * Paths of server .exe files awaiting icons; exclusionList holds those already answered, at
	 * the same indexes as the two exclusionIcons vectors.
	 */
	public Vector				serverExclusionList			= new Vector ();
	public Vector				exclusionList				= new Vector ();
	private Vector				exclusionIconsSmall			= new Vector ();
	private Vector				exclusionIconsLarge			= new Vector ();
	
	/**
	 * Pending extensions and a sample path for each, kept at the same index; answered extensions
	 * move to serverExtensionNames, aligned with the two extensionIcons vectors.
	 */
	public Vector				serverExtList				= new Vector ();
	public Vector				serverPathList				= new Vector ();
	private Vector				serverExtensionNames 		= new Vector ();
	private Vector				extensionIconsSmall			= new Vector ();
	private Vector				extensionIconsLarge			= new Vector ();
	
	private BaseAPI            serviceApi;
	
	/**
	 * Constructs a new FileTypeList.
	 *
	 * @param js  the service API used to look up icons
	 */
	public FileTypeList (BaseAPI js)
	{
		serviceApi     = js;

		backIcon          = Skin.findImage ("FTCLNT.Image.Back");
		uploadIcon        = Skin.findImage ("FTCLNT.Image.Upload");
		missingIcon       = Skin.findImage ("FTCLNT.Image.Missing");
		searchIcon        = Skin.findImage ("FTCLNT.Image.Search");
		defaultFolderIcon = serviceApi.getIconAPI ().getFileIcon ("", false, true);
		defaultFolderIconLarge = serviceApi.getIconAPI ().getFileIcon ("", true, true);
		defaultFileIcon = serviceApi.getIconAPI ().getFileIcon ("", false, false);
		defaultFileIconLarge = serviceApi.getIconAPI ().getFileIcon ("", true, false);
	}
	
	public static ImageIcon getFolderDefaultIcon (boolean isLarge)
	{
		if (isLarge)
		{
			return defaultFolderIconLarge;
		} else
		{
			return defaultFolderIcon;
		}
	}
	
	/**
	 * Pops the head of the extension queue, or of the exclusion queue when isExtension is false,
	 * and records it with the given icons, so replies must come in the order entries were queued.
	 * An empty queue makes the call do nothing.
	 */
	public void updateServerIcons (ImageIcon largeIcon,
	                               ImageIcon smallIcon,
	                               boolean isExtension)
	{
		if (isExtension)
		{
			if (serverExtList.size () < 1)        { return; }
		} else
		{
			if (serverExclusionList.size () < 1)  { return; }
		}
		
		String name;
		
		if (isExtension)
		{
			name = (String)serverExtList.get (0);
			
			serverExtList.removeElementAt  (0);
			serverPathList.removeElementAt (0);
		   
			serverExtensionNames.add (name);
			
			extensionIconsSmall.add (smallIcon);
			extensionIconsLarge.add (largeIcon);

		} else
		{
			name = (String)serverExclusionList.get (0);
			
			serverExclusionList.removeElementAt (0);
			
			exclusionList.add (name);

			exclusionIconsSmall.add (smallIcon);
			exclusionIconsLarge.add (largeIcon);
		}
		
		return;
	}
	
	/**
	 * Marks every child as a server entry and stores its extension: null for non-files and "" for
	 * a file without one. Each .exe is queued by its own path, while any other extension is queued
	 * once, together with the path of the first file that had it.
	 */
	public void setFolderIcons (FolderVirtual folder)
	{
		Vector list = folder.getChildList ();

		for (int i = 0; i < list.size (); i++)
		{
			FolderVirtual ff = (FolderVirtual) list.get (i);

			ff.fromServer = true;
		    
			String ext;
			
			boolean isExtensionPhase = true;
			
			if (isExtensionPhase && ff.isFile ())
			{
				String origPath = ff.getPathSystem ();
				String path = FileSupport.normalize (origPath);

				ext = FileSupport.getExtension (path);

				if (ext.length () < 1)
				{
					ext = "";
				} else if (isExeExtension (ext))
				{
					if (exclusionList.indexOf  (origPath) >= 0)
					{
						// already familiar with the file
					} else
					{
						if ((exclusionList.indexOf (origPath) == -1) &&
							(serverExclusionList.indexOf (origPath) == -1))
						{
							serverExclusionList.add (ff.getPathSystem ());
						}
					}
				} else
				{
					if ((serverExtensionNames.indexOf (ext) >= 0) ||
					    (serverExtensionNames.indexOf (ext) != -1) ||
					    (serverExtList.indexOf        (ext) != -1))
					{
						// already familiar with the extension
					} else
					{
						// queue the extension so the server can supply its icon
						serverExtList.add  (ext);
						serverPathList.add (ff.getPathSystem ());
					}
				}
			} else
			{
				ext = null;
			}

			String extension = ext;

			ff.setExt (extension);
		}
	}
	
	/**
	 * The comparison ignores case, so "EXE" counts too.
	 */
	private static boolean isExeExtension (String ext)
	{
		if (ext.toLowerCase ().equals ("exe"))    { return true; }   // have to get
																	 // icon from file
		return false;
    }
    
	/**
	 * Returns an image icon for a file using
	 * the current list of extensions.
	 *
	 * @param f  the file
	 * @param l  true for a large icon, false for small
	 * @return  the image icon or null
	 */
	public ImageIcon getImage (FolderVirtual f, boolean l)
	{
		// Local files are looked up by path on every call. Server files use the answered icons,
		// .exe files by exact path and others by case-sensitive extension, and fall back to the
		// default file icon while no answer exists. Removed files get the default file icon and
		// every other entry the folder icon.
		if (f.isFile ())
		{
			if (! f.fromServer)
			{
				String origPath = f.getPathSystem ();
				String path = FileSupport.normalize (origPath);
			
				if (l)    { return serviceApi.getIconAPI ().getFileIcon (path, true, false); }
				else      { return serviceApi.getIconAPI ().getFileIcon (path, false, false); }
			} else
			{
				String ext;
				if ((ext = f.getExt ()) != null)
				{
					int index;
					if (isExeExtension (ext))
					{
						String origPath = f.getPathSystem ();
						if ((index = exclusionList.indexOf (origPath)) >= 0)
						{
							return (l ?
								(ImageIcon)exclusionIconsLarge.get (index) :
								(ImageIcon)exclusionIconsSmall.get (index));
						}
					} else if ((index = serverExtensionNames.indexOf (ext)) >= 0)
					{
						return (l ?
								(ImageIcon)extensionIconsLarge.get (index) :
								(ImageIcon)extensionIconsSmall.get (index));
					}
				}

				if (l)    { return defaultFileIconLarge; }
				else      { return defaultFileIcon; }
			}
		} else  if (f.isRemovedFile ())
		{
			if (l)    { return defaultFileIconLarge; }
			else      { return defaultFileIcon; }
		} else
		{
			if (l)    { return defaultFolderIconLarge; }
			else      { return defaultFolderIcon; }
		}
    }
    
	/**
	 * Checks in a fixed priority: back folder, upload-enabled folder, search folder, then removed
	 * entry; null means no overlay.
	 */
	public ImageIcon getMaskIcon (FolderVirtual f)
	{
		if (f.isBackFolder ())
		{
			return backIcon;
		}

		if (f.isFolder () && f.isCanUpload ())
		{
			return uploadIcon;
		}

		if (f.isSearchFolder ())
		{
			return searchIcon;
		}

		if (f.isRemovedFile () ||
			f.isRemovedFolder ())
		{
			return missingIcon;
		}

		return null;
	}
}
