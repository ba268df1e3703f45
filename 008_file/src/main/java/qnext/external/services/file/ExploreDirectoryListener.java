/*
 * Handles the explore action by opening the layout's home folder through the service API. If no
 * home folder is set it first tries to create one, and it does nothing if the folder is still
 * unset.
 */
package qnext.external.services.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import qnext.services.api.BaseAPI;

final class ExploreDirectoryListener implements ActionListener
  {
	  
	  private FTPLayout layout;
	  
	  ExploreDirectoryListener( FTPLayout viewLayout )
	  {
		  this.layout = viewLayout;
	  }
	  
	  public final void actionPerformed( ActionEvent event )
	  {
		  BaseAPI serviceApi;
		  serviceApi = layout.api;
		  if( layout.homeFolderPath == null ) layout.createFilesDirectory(); //no home folder yet, create it
		  if( layout.homeFolderPath == null ) return; //home folder still unavailable
		  serviceApi.exploreDirectory( layout.homeFolderPath );
	  }
  }
