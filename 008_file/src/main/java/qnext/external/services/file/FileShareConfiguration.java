/*
 * Configuration and content-share side of the file service. It supplies the service's names and
 * localized descriptions, and it converts the shared folder tree to and from FTPParser's
 * compressed XML. initializeContentShare must run before browseForContent, getContentShareData or
 * setContentShareData, since each of those uses the IZonePanel it creates. Incoming share data is
 * parsed into rootFolder and shown in the panel. Outgoing data is serialized from the panel's
 * root, while saveConfiguration serializes rootFolder.
 */
package qnext.external.services.file;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinRegistry;

import java.awt.Insets;

import javax.swing.JFrame;

import qnext.external.services.file.com.FileTypeList;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.izone.IZonePanel;
import qnext.services.DefaultConfiguration;

public class FileShareConfiguration extends DefaultConfiguration
{
    // The language file is loaded only once.
	private static boolean languageLoaded = false;
	
	private IZonePanel zonePanel = null;
	
	/**
	 * Starts as a fresh root so that saveConfiguration and setContentShareData have a tree before
	 * any data arrives.
	 */
	private FolderVirtual rootFolder = new FolderVirtual(FileTypeList.ROOT);
    
	
	//*************************************************
	// Constructor
	//*************************************************
    public FileShareConfiguration ()
    {
    }
    
    
    //**************************************************
	// Identification
	//**************************************************
	public String getName ()
	{
		return "Files";
	}
	
	public String getIdentification ()
	{
		return "PLFTCFG";
	}
	
	public String getVersion ()
	{
		return "03.00.005.0116";
	}
	
	
	// System methods
	//****************************************************
	private void loadLanguageOnce ()
	{
		// The flag is static, so the first instance that asks loads the table for all later ones.
		if (!languageLoaded)
		{
			SkinRegistry skinRegistry = new SkinRegistry(api.skin.getSkin());
			
			// Load service specific language table entries
			skinRegistry.loadLanguage("qnservice");
		
			languageLoaded = true;
		}
	}
	
	
	public String getShortDescription ()
	{
		loadLanguageOnce();
		
		return api.skin.getSkin().findStringTableEntry("IDS_SHORT_DESCRIPTION_FTP");
	}
	
	
	public String getLongDescription ()
	{
		loadLanguageOnce();
		
		return api.skin.getSkin().findStringTableEntry("IDS_LONG_DESCRIPTION_FTP");
	}
	
	
	public boolean isMainService ()
	{
		return true;
	}
	
	
	public boolean isSupportingService ()
	{
		return false;
	}
	
	
	public boolean isInstancedService ()
	{
		return false;
	}
	
	
	//****************************************************
	// Configuration Interface Methods
	//****************************************************
    public Insets getDefaultLocation ()
    {
    	// The values used here are the top, left, bottom, right distances
    	return new Insets(0, 0, 100, 100);
    }
    
    
	//************************************************************
	// Environment Interface Methods
	//************************************************************
	@Override
	public void closeConfiguration ()
	{
		super.closeConfiguration();
		
		SkinFrame frame = api.skin.getSkinFrame(2);
		api.skin.getUtility().removeChildTemplate(frame, layoutComponent);
	}
	
	
	public void saveConfiguration ()
	{
		// Stores rootFolder's compressed XML in the inherited data field.
		data = (new FTPParser()).toXML(rootFolder);
	}
	
	
	public boolean hasProperties ()
	{
		return true;
	}
	
	
	public void showProperties (JFrame dialog)
	{
	}
	
	public void browseForContent()
	{
		int windowReference = api.skin.getWindowReference(2);
		// A single filter made of its localized description and the pattern matching all files.
		String[] descriptions = new String[] { api.skin.getSkin().findStringTableEntry("ft.all.files"), "*.*" };
		
		String[] fileNames = api.skin.getUtility().getOpenFileName(
												windowReference,
												null,
												"Select file(s) to share",
												"", "",
												descriptions,
												0,
												true,
												true);
		
		// When the dialog returns null, nothing is added to the panel.
		if (fileNames == null)
		{
			return;
		}
		
		zonePanel.addFiles(fileNames);
	}
	
	
	public String[] getContentShareData ()
	{
		String[] shareData = new String[2];
		
		FolderVirtual dataFolder = zonePanel.getRoot();
		
		// A share with no top-level entries yields null instead of XML.
		if (dataFolder.getChildList().size() < 1)
		{
			return null;
		}
		FTPParser converter = new FTPParser();
		
		String xmlData = converter.toXML(dataFolder);
		
		// Both slots get the same XML. setContentShareData reads only index 1.
		shareData[1] = xmlData;
		shareData[0] = xmlData;
		
		return shareData;
	}
	
	
	public boolean isInstancedContentService ()
	{
		return true;
	}
	
	
	public void closeContentShare (boolean deleteData)
	{
		// Nothing special needed here
	}
	
	
	public String getContentTooltip()
	{
		loadLanguageOnce();
		
		return api.skin.getSkin().findStringTableEntry("IDS_FTP_IZONE_TOOLTIP");
	}
	
	
	@Override
	public void initializeContentShare(InstancePanel panel)
	{
		super.initializeContentShare(panel);
		
		loadLanguageOnce();
		
		// Creates the panel that the browse and share-data methods depend on.
		zonePanel = new IZonePanel(api, panel); 
	}
	
	
	public void setContentShareData(String[] shareData)
	{	
		FTPParser converter = new FTPParser();
	
		// XMLParse returns null on a parse error, in which case the current root is kept. A new
		// share's empty data keeps the empty root.
		if (shareData[1].length() > 0)
		{
			// Parses in the same compressed format that getContentShareData writes.
			FolderVirtual parsedRoot = converter.XMLParse(shareData[1]);
			if (parsedRoot != null)
				rootFolder = parsedRoot;
		}
		
		// Show the parsed folders in the zone's panel.
		zonePanel.setRoot(rootFolder);
		
		// Refresh the table to show the new content
		zonePanel.updateFolderTable();
	}
}
