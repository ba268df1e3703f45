/*
 * Runs the "Files" sharing service. initializeService parses the shared-folder tree from the
 * application data and starts a background scanner over each top-level shared folder. It also
 * starts the send and file-register workers, which it hands, with the File Transfer API, to the
 * command handler. Incoming broadcast text goes to FileCommandHandler, while HTTP requests and the
 * support level go to FTWebServer. The resource session exposes the parsed tree through FTService.
 * initializeService must run before content search, scanner use or closeService, because
 * rootFolder, scanner and scanAdapter are set only there.
 */
package qnext.external.services.file;

import com.zalrelix.filescan.BackgroundFileAdapter;
import com.zalrelix.filescan.BackgroundFileScanner;
import com.zalrelix.filescan.BackgroundFilter;
import com.zalrelix.filescan.FileEntry;
import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.IService;
import com.zalrelix.service.resource.ResourceException;

import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import qnext.client.http.HTTPConnect;
import qnext.external.services.file.com.AddFileRegisterRunnable;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.IND;
import qnext.external.services.file.com.SendFilesRunnable;
import qnext.external.services.file.iservice.FTNode;
import qnext.external.services.file.iservice.FTResource;
import qnext.external.services.file.iservice.FTService;
import qnext.external.services.file.wserver.FTWebServer;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.services.DefaultServer;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ResourceAPI;

public class FileShareService extends DefaultServer
{
  //****************************************************************************
  public static final long DELAY_PASSES_DEF_MS = 60 * 60 * 1000;
  
  //****************************************************************************
  private FileCommandHandler requestHandler = null;
  /**
   * Parsed shared-folder tree; its direct children are the shared roots that are scanned and
   * listed in the search data. It stays null until initializeService runs.
   */
  private FolderVirtual rootFolder = null;
  /**
   * Scanner over every shared root, created by initScanner and closed in closeService.
   */
  private BackgroundFileScanner scanner;
  private BackgroundFileAdapter scanAdapter = null;
  /**
   * Receives every HTTP request, every resource-sending call and every support-level query this
   * service gets.
   */
  private FTWebServer webServer = null;
  private ImageIcon configurationIcon = null;
  private ImageIcon contactIcon = null;
  private ImageIcon wizardIcon = null;
  
  //****************************************************************************  
  public FileShareService()
  {
    // The handler and web server get their service context only later, in initializeService.
    requestHandler = new FileCommandHandler();
    webServer = new FTWebServer();
    // Each icon loads in its own try block, so a failed load leaves only that icon null and the
    // other icons still load.
    try
    {
      configurationIcon = ResourceAPI.getImageIcon(getClass(), "resource/service.png");
    }
    catch (Exception e)
    {
    }
    try
    {
      wizardIcon = ResourceAPI.getImageIcon(getClass(), "resource/wizard.png");
    }
    catch (Exception e)
    {
    }
    try
    {
      contactIcon = ResourceAPI.getImageIcon(getClass(), "resource/contact.png");
    }
    catch (Exception e)
    {
    }
  }
  //****************************************************************************
  public String getName()
  {
    return("Files");
  }
  //****************************************************************************
  public String getIdentification()
  {
    return("PLFTSRV");
  }
  //****************************************************************************
  public String getVersion()
  {
    return("03.00.005.0116");
  }
  //****************************************************************************
  public String getClientIdentification()
  {
    return("PLFTCLNT");
  }
  //****************************************************************************
  public String getClientVersion()
  {
    return("03.00.005.0116");
  }
  //****************************************************************************
  public String getConfigurationIdentification()
  {
    return("PLFTCFG");
  }
  //****************************************************************************
  public String getConfigurationVersion()
  {
    return("03.00.005.0116");
  }
  //****************************************************************************
  public Icon getConfigurationIcon()
  {
    return(configurationIcon);
  }
  //****************************************************************************
  public Icon getWizardIcon()
  {
    return(wizardIcon);
  }
  //****************************************************************************
  public Icon getContactIcon()
  {
    return(contactIcon);
  }
  //****************************************************************************
  public String getContentSearchData()
  {
    // Builds newline-terminated text: each shared root's virtual name first, then every scanned
    // file name. For example, roots Music and Docs with one file a.txt give
    // "Music\nDocs\na.txt\n".
    String data = "";

    Vector folders = rootFolder.getChildList();
    for (int i = 0; i < folders.size(); i++)
    {
      String folderName = ((FolderVirtual)folders.get(i)).getVirtualName();
      data += folderName + "\n";
    }
    FileCollectionIterateEx ex = new FileCollectionIterateEx();
    // Collects the scanned file entries into ex, and finishes ex before its list is read.
    scanner.getAPI().iterate(null, false, ex);
    ex.finishProcess();
    Vector files = ex.getFileEntryList();
    for (int i = 0; i < files.size(); i++)
    {
      FileEntry file = (FileEntry)files.get(i);
      data += file.getName() + "\n";
    }
    return(data);
  }
  //****************************************************************************
  @Override
  public boolean initializeService(String applicationData, String contactID)
  {  
	// The base class is initialized first; the inherited api field is read only after this call.
	super.initializeService(applicationData, contactID);
	// The root folder must be parsed first: initScanner reads its children and
	// AddFileRegisterRunnable is given it.
	rootFolder = ( new FTPParser() ).XMLParse( applicationData );
	  
	if( IND.TRACE_BACK_SCANNER )
		System.err.println( "FS Back File Scanner STARTED: Zone( " + api.getZoneName() + " )" );
	
	// The scanner must exist before AddFileRegisterRunnable, which receives it.
	initScanner();
	
	// The same File Transfer peer-node API is shared by the send worker, the register worker and
	// the request handler.
	FileTransferAPI fileTransferAPI = (FileTransferAPI)api.accessPeerNodeAPI( "File Transfer" );

	SendFilesRunnable sendFilesRunnable = new SendFilesRunnable( fileTransferAPI );
	// Both workers are started before the handler's init, which receives them.
	sendFilesRunnable.start();
	
	AddFileRegisterRunnable addFileRegisterRunnable = new AddFileRegisterRunnable( scanner, api, fileTransferAPI, rootFolder );
	addFileRegisterRunnable.start();

	requestHandler.init( this, contactID, applicationData, sendFilesRunnable, addFileRegisterRunnable, fileTransferAPI );
	
	webServer.init( this, contactID, applicationData );
	
	// Reports success on every path that reaches this point.
	return true;
  }
  
  public BackgroundFileScanner getScanner() 
  {
    return(scanner);
  }
  
  /**
   * Creates and starts a scanner with one filter per shared root, each using the single pattern
   * ".+". The file delay is 10 and the pass delay is DELAY_PASSES_DEF_MS, 60 * 60 * 1000 =
   * 3,600,000. rootFolder must already be parsed.
   */
  public void initScanner()
  {
    scanAdapter = new BackgroundFileAdapter();
    scanner = new BackgroundFileScanner(scanAdapter, "FS Root Scaner");
    String[] patterns = { ".+" };
    Vector folders = rootFolder.getChildList();
    for (int i = 0; i < folders.size(); i++)
    {
      String path = ((FolderVirtual)folders.get(i)).getPathSystem();
      // a bare drive letter such as "C:" gets a trailing slash
      if ((path.length() == 2) && (path.substring(1).equals(":")))
        path = path + "/";
      // Paths such as "C:/data" or "/home" reach the filter unchanged; only a two-character path
      // ending in ":" is extended.
      scanner.addFileFilter(new BackgroundFilter(path, patterns, true));
    }
    scanner.setDelayBetweenFiles(10L);
    scanner.setDelayBetweenPasses(DELAY_PASSES_DEF_MS);
    scanner.start();
  }
  //****************************************************************************
  public boolean parseData(BroadcastNode message, Object payload)
  {
    // Only String payloads are handled; any other payload returns false.
    if( !( payload instanceof String ) ) 
      return( false );
    String data = ( (String)payload ).trim();
    // Whitespace-only text, for example " \n", trims to empty and is accepted as handled without
    // reaching the request handler.
    if( data.length() == 0 ) 
      return( true );
    
    requestHandler.handleMessage( api, message, data );
    return( true );
  }
  //**************************************************************************** 
  @Override
  public void closeService()
  {
    // Base shutdown runs first. The adapter is then told the scan is ending before the scanner
    // closes, and the web server closes last.
    super.closeService();
    if (IND.TRACE_BACK_SCANNER)
      System.err.println("FS Back File Scanner CLOSED: Zone( " + api.getZoneName() + " )");
    scanAdapter.scanEnding();
    scanner.close();
    webServer.closeService();
  }
  //****************************************************************************

  public void threadRemoved(BroadcastNode message, int threadID) {}

  /**
   * Notifications of added and removed threads are ignored by this service.
   */
  public void threadAdded(BroadcastNode message, int threadID) {}

  /**
   * The HTTP entry points pass the connection straight to the web server and return its result
   * unchanged.
   */
  public boolean processPost(HTTPConnect connection)
  {
    return(webServer.processPost(connection));
  }

  public boolean processGet(HTTPConnect connection) {
    return(webServer.processGet(connection));
  }

  public boolean sendingResource(HTTPConnect connection, String sendingPattern)
  {
    return(webServer.sendingResource(connection, sendingPattern));
  }

  public boolean processResourceRequest(HTTPConnect connection)
  {
    return(webServer.processResourceRequest(connection));
  }

  public int getSupportLevel()
  {
    // The web server decides the support level from this service's api.
    return(webServer.getSupportLevel(api));
  }

  public IService getResourceSession()
  {
    // Each call builds a new FTService over the same root folder tree.
    return(new FTService(rootFolder));
  }
  
  // Exercises the resource session API against the first shared entry.
  public void testResourceSession() {
     // Return values are kept only where the next call needs them, and a ResourceException ends
     // the sequence silently at whichever call threw it.
     FTService service = new FTService(rootFolder);
     
     try {
         FTNode root = (FTNode)service.getRoot();
         root.getChildCount();
         root.getName();
         root.getChild(0);
         FTNode[] allChildren = (FTNode[])root.getChildren();
         FTResource resource = (FTResource)allChildren[0].getResource();
         allChildren[0].getName();
         allChildren[0].getUniqueIdentifier();
         
         String[] mimeTypes = resource.getMimeTypes();
         Map properties = resource.getProperties( mimeTypes[ 0 ] );
         DataRequest[] dataRequest = new DataRequest[ 1 ];
         dataRequest[ 0 ] = new DataRequest( mimeTypes[0], properties );
         IDataSession dataSession = allChildren[ 0 ].getDataSession( dataRequest );
         
         // The segment is taken with arguments 20 and 10. getNextChunk is then called ten times:
         // eight times with 8 and twice with 40.
         IDataSession dest1Session = dataSession.getDataSessionSegment( 20, 10 );
         dest1Session.getNextChunk( 8 );
         dest1Session.getNextChunk( 8 );
         dest1Session.getNextChunk( 8 );
         dest1Session.getNextChunk( 8);
         dest1Session.getNextChunk( 8 );
         dest1Session.getNextChunk( 8 );
         dest1Session.getNextChunk( 40 );
         dest1Session.getNextChunk( 8 );
         dest1Session.getNextChunk( 40 );
         dest1Session.getNextChunk( 8 );
         
         // Looks up a node by a "$/"-prefixed path and discards the result.
         service.findNode( "$/backgammon.jar" );
       
     } catch( ResourceException reException ) {
         
     }  
  }
  //****************************************************************************

}
