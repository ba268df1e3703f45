/*
 * Client side of the file service. initializeClient loads the service's language strings and
 * builds an FTPLayout inside the given panel. parseData then routes each incoming String command
 * to that layout by its prefix, passing the text after the first three characters as the argument,
 * and sends ImageIcon data to the layout's image update. closeClient shuts the layout down and
 * detaches the component from skin frame 2. The layout is set only when initializeClient succeeds,
 * so every later call here assumes that it ran first.
 */
package qnext.external.services.file;

import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinRegistry;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import qnext.client.user.PeerServiceDescriptor;
import qnext.external.services.file.com.CMD;
import qnext.services.DefaultClient;
import qnext.services.api.BroadcastNode;
import qnext.services.emoticon.Emoticon;

public class FileShareClient extends DefaultClient implements ActionListener
{
	private boolean initialized = false;
	
	/**
	 * Created by initializeClient, and stays null if that method throws.
	 */
	private FTPLayout layout = null;
	
	//*******************************************************
	// Constructor
	//*******************************************************
	public FileShareClient ()
	{
	}


	//*******************************************************
	// Member Identification Methods
	//*******************************************************
	public String getName ()
	{
		return "Files Client";
	}

	public String getIdentification ()
	{
		return "PLFTCLNT";
	}
	
	public String getVersion ()
	{
		return "03.00.005.0116";
	}
	
	public Dimension getMinimumSize ()
	{
		return new Dimension(80, 80);
	}

	
	//*******************************************************
	// Client Interface Service Methods
	//*******************************************************
	@Override
	public boolean initializeClient (BroadcastNode node, JPanel panel, PeerServiceDescriptor descriptor)
	{
		super.initializeClient(node, panel, descriptor);
		
		try
		{			
			// the service's strings, as FileShareConfiguration loads them on the sharing side
			new SkinRegistry(api.skin.getSkin()).loadLanguage("qnservice");
			// The layout lives in skin frame 2, the same frame that closeClient looks up to remove
			// the component.
			layout = new FTPLayout(api, (SkinFrame)api.skin.getFrame(2), panel, api.skin, node);
			
			return true;
			
		} catch (Exception error)
		{
			// Any failure prints the trace and returns false, leaving layout null.
			error.printStackTrace();
		} 
		
		return false;
	}
	
	
	@Override
	public void closeClient ()
	{
		super.closeClient();
		
		// The layout is shut down before its component is removed from frame 2.
		layout.closeClient();
		layout.closeMacFile();
		
		SkinFrame frame = (SkinFrame)api.skin.getFrame(2);
		api.skin.getUtility().removeChildTemplate(frame, component);
	}
	
	
	public boolean parseData (BroadcastNode node, Object data)
	{
		if (data instanceof String)
		{
		     String strObject = (String)data;
		     
			// A string shorter than three characters carries no command, and it is accepted as
			// handled without any action.
			if (strObject.length() < 3)
			{
				return true;
			}
			
			// Each command is taken as a three-character prefix, and everything after it is the
			// argument.
			String remainder = strObject.substring(3);
			
			// The prefixes are tested in this order and the first match wins. A prefix that is the
			// start of a later one would therefore shadow it.
			if (strObject.startsWith(CMD.C_UPDATE_REMOTE_VIEW))
			{
				layout.setUpdateRemoteView(true, true);
			}
			else if (strObject.startsWith(CMD.C_ROOT_FOLDER_ATTRIBUTE))
			{
				layout.setRootFolderAttribute(remainder);
			}
			else if (strObject.startsWith(CMD.C_FILE_ATTRIBUTE))
			{
				layout.setFileAttribute(remainder);
			} 
			else if (strObject.startsWith(CMD.C_FOLDER_UPDATED))
			{
				layout.folderUpdated(remainder);
			}
			else if (strObject.startsWith(CMD.C_ROOT_UPDATED))
			{
				layout.rootUpdated(remainder);
			}
			else if (strObject.startsWith(CMD.C_CHILD_DOWNLOAD_FILE))
			{
				layout.addChildFileToDownloadTransfer(remainder);
			}
			else if (strObject.startsWith(CMD.C_CHILD_DOWNLOAD_PATH))
			{
				layout.setDownloadFolderPath(remainder);
			}
			else if (strObject.startsWith(CMD.C_CHILD_DOWNLOAD_PATH_TAG))
			{
				layout.setDownloadFolderPathTag(remainder);
			}
			else if (strObject.startsWith(CMD.C_CHILD_DOWNLOAD_FILE_NOT_EXIST))
			{
				layout.removeDownloadFolderPath(remainder);
			}
			else if (strObject.startsWith(CMD.C_UPLOAD_FILE))
			{
				layout.doUploadFile(remainder);
			}
			else if (strObject.startsWith(CMD.C_SEARCH_FINISHED))
			{
				layout.searchFinished();
			}
			else if (strObject.startsWith(CMD.C_NEED_REFRESH_LIST))
			{
				layout.setNeedRefreshFlag(true);
			}
			else if (strObject.startsWith(CMD.C_SET_LEVEL_FILES_COUNT))
			{
				layout.setLevelFilesCount(remainder);
			}
			else if (strObject.startsWith(CMD.C_SET_SERVER_UID))
			{
				layout.initFileEventSubscriber(remainder);
			}
			else if (strObject.startsWith(CMD.C_FILE_ICONS_EXT))
			{
				layout.setIconsServerDataType(true);
			}
			else if (strObject.startsWith(CMD.C_FILE_ICONS_EXCL))
			{
				layout.setIconsServerDataType(false);
			}
			else if (strObject.startsWith(CMD.C_FILE_ICON_BIG))
			{
				layout.setIconsServerDataSize(true);
			}
			else if (strObject.startsWith(CMD.C_FILE_ICON_SMALL))
			{
				layout.setIconsServerDataSize(false);
			}
		}
		
		else if (data instanceof ImageIcon)
		{
	    	layout.updateImage((ImageIcon)data);
		}
		else
		{
			// Only types other than String and ImageIcon are reported as unhandled. A String that
			// matches no prefix still returns true.
			return false;
		}
		
		return true;
	}
	
	//*******************************************************
	// SystemMenu Interface Support
	//*******************************************************
	public void actionPerformed(ActionEvent event)
	{
		// Assumes the event came from an InstanceMenuItem. It only logs that item's menu id.
		InstanceMenuItem item = (InstanceMenuItem)event.getSource();
	    
		System.err.println("Menu item: " + api.skin.getSkin().skinMenu.getMenuItemID(item));
	}
	
	public void emoticonSelected (Emoticon emoticon)
	{
	   	System.err.println("Emoticon selected: " + emoticon.getTag());
    }
    
    public void initializeSearchCriteria ()
    {
    	// Passes the api's "search" parameter to the layout as the search name.
    	layout.setSearchName(api.getParam("search"));
    }
}
