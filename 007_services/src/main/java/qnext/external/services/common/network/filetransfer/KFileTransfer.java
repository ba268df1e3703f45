package qnext.external.services.common.network.filetransfer;

import com.zalrelix.skin.InstanceQuery;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import qnext.client.implement.PeerNodeAPI;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.external.services.lib.files.paths.tags.Resolution;
import qnext.external.services.lib.files.paths.tags.TransferPath;
import qnext.peernode.transfer.FileEvent;
import qnext.peernode.transfer.FileEventSubscriber;
import qnext.peernode.transfer.FileTransferAPI;
import qnext.peernode.transfer.FileTransferMonitor;
import qnext.services.api.ClientAPI;
import qnext.services.api.CommonAPI;
import qnext.services.api.ServiceAPI;

/**
 * The interface to the FileTransfer API that is used from external code on the server and the client sides.
 * Provides listener which is notified when file transfer occurs.
 */
public class KFileTransfer implements FileTransferMonitor {
    public final static int QUERY_REPLACE = 0;
    public final static int AUTO_REPLACE = 1;
    public final static int AUTO_RENAME = 2;
    
	/**
	 * Read once when the class loads, so changing the flag later has no effect on a running
	 * instance.
	 */
	private static final boolean debugChecks = DebugLog.getFlag("FileTransferValidateThread", false);
    
    private final LinkedList registeredFiles = new LinkedList();	// registered files list. Used to unregister all files on close

    private final Object eventLock = new Object();
    /**
     * This lock is separate from eventLock, so confirmReceive on the peer-node thread never waits
     * behind an updateEvent call.
     */
    private final Object receiveLock = new Object();
	private FileTransferAPI transferApi;
	private TransferListener listener;
	private boolean serverSide;
    private Hashtable saveAsNames;

	FileEventSubscriber fileEventSubscriber;
    static final boolean toTRACE = DebugLog.getFlag("FileTransfer", false); 

    /**
     * Interface to provide callbacks that notifies about file transfer events.
     * 'onEventUpdate' and 'onEventFinished' are called on the Swing thread.
     */
	public interface TransferListener {
		/**
		 * When transfer is started or progress is updated.
         * @param ev    transfer info
         * @param createGUIEvent  whether the GUI-event should be created
		 */
		void onEventUpdate(TransferInfo ev, boolean createGUIEvent);
		

		/**
         * When transfer is finished (done, cancelled or failed).
		 */
		void onEventFinished(TransferInfo ev);

		/**
		 * When file is received from the other side. The client can get the confirmation that this file should be received
		 * and save it under other name or path if necessary. Executes in PeerNode thread!
		 */
		boolean onReceiveConfirm(TransferInfo ev);

        void onSendPrepare(TransferInfo ev);
	}
	
    /**
     * called by file transfer if an event happened.
     */
	public void updateEvent(final FileEvent ev, final boolean trackProgress) {
        if (ev == null)
            return;
		
		// Subscriber bookkeeping and listener dispatch happen together under this lock, so
		// concurrent events are handled one at a time.
		synchronized (eventLock) {
			// add all transfer info for event subscriber
            if(null != fileEventSubscriber) {
				if(trackProgress) {
					// Progress is tracked under the owning event when one exists, so events with
					// the same owner share one subscriber entry.
					FileEvent parentEvent = null;
					if (ev.getOwner() != null) 
						parentEvent = ev.getOwner();
					else
						parentEvent = ev ;
										
					// The contains check keeps the subscriber from listing the same parent event
					// twice.
					if(!fileEventSubscriber.contains(parentEvent)) {
					  fileEventSubscriber.addEvent(parentEvent);
					}
					
					fileEventSubscriber.revalidate();
				}
			}

            final TransferInfo  info = toTransferInfo(ev);
            if(toTRACE)
               traceLog("updateEvent: " + DebugLog.describe(ev) + " " + info);

            // Listener callbacks always run on the Swing thread. From any other thread they are
            // queued with invokeLater, and the listener is read when the task runs rather than
            // when it is queued.
            if(false == SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable(){
                    public void run() {
                        try {
                            if(KFileTransfer.this.listener != null)			
                                KFileTransfer.this.listener.onEventUpdate(info, trackProgress);
                        } catch (Throwable e) {
                            // The error is logged and not rethrown, so a failing listener cannot
                            // break the Swing dispatch of later events.
                            DebugLog.logError(e, LogLevel.ERROR);
                        }
                    }
                });
            } else {
                if(listener != null)			
                    listener.onEventUpdate(info, trackProgress);
            }

			if(info.isDone()) {
				// unregister the received file
	            if (!info.isSender())
					removeRegisteredFile(ev.getReceivePath());
                
				// This is queued after the update task, and invokeLater runs tasks in order, so
				// onEventFinished never arrives before the last onEventUpdate for the same event.
				if(false == SwingUtilities.isEventDispatchThread()) {
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                            try {
                                if(KFileTransfer.this.listener != null)			
                                    KFileTransfer.this.listener.onEventFinished(info);
                            } catch (Throwable e) {
                                DebugLog.logError(e, LogLevel.ERROR);
                            }
                        }
                    });
                } else {
                    if(listener != null)			
                        listener.onEventFinished(info);
                }
			}
        }    
	}

    /**
     * called from  file transfer thread to confirm file receipt. Result entails on further transfer
     */
    public boolean confirmReceive(FileEvent ev) {
		synchronized (receiveLock) {
			// Receipt is accepted when no listener is set, and also when the listener throws.
			boolean result = true;

	        if (listener != null) {
				try {
                    TransferInfo info = toTransferInfo(ev);
                    if(null != saveAsNames) {
                        // remove, not get, so a 'save as' name applies to a single receipt only.
                        String saveas = (String) saveAsNames.remove(info.getLocalPath());
                        if(null != saveas)
                            ev.setSaveAsName(saveas);
                    }
					result = listener.onReceiveConfirm(info);
                    if(toTRACE)
                        traceLog("confirmFileReceive: " + DebugLog.describe(ev) + " " + info + " returns ");
				} catch (Throwable e) {
					DebugLog.logError(e, LogLevel.ERROR);
				}
			}		

			return result;
		}
	}

    public void prepareSend(FileEvent ev) {
        TransferInfo info = toTransferInfo(ev);
        if (listener != null)
            listener.onSendPrepare(info);
    }

    /**
	 * Initializes the files transfer API
	 * @param api
	 * @return true if success
	 */
	public boolean init(final CommonAPI api) {
		boolean status = false;
		try {
            PeerNodeAPI peerNode = null;
			// If the API is neither a ClientAPI nor a ServiceAPI, or the peer node is not a
			// FileTransferAPI, this returns false, leaves transferApi unset and keeps the previous
			// serverSide.
			if (api instanceof ClientAPI) {
				ClientAPI client = (ClientAPI)api;
				peerNode = client.accessPeerNodeAPI("File Transfer");
	            serverSide = false;
			}
			else if (api instanceof ServiceAPI) {
				ServiceAPI service = (ServiceAPI)api;				
                peerNode = service.accessPeerNodeAPI("File Transfer");
	            serverSide = true;            
			}

            if (peerNode instanceof FileTransferAPI){
                transferApi = (FileTransferAPI) peerNode;
                status = true;
            }
		}
		catch (Exception e) {
			DebugLog.logException(e);
		}
		
		return status;
	}
	
	/**
	 * Indicates that is it sever side
	 * @return true if server
	 */
	public boolean isServerSide() {
		return serverSide;
	}

    public void setFileListener(TransferListener listener) {
		this.listener = listener;
	}
	
	/* -- FEATURES ----------------------------------------------------------------------------- */
	
	/**
	 * Sends the file to the other side. This is a command that will initiate transfer
	 * @param source
	 * @param destination
	 */
	public boolean sendFileAbsolute(int panelUniqueId, TransferPath source, TransferPath destination, int fileOverrideCase) {
        boolean status = false;
        if(true == toTRACE) {
            traceLog("sendFileAbsolute: " + source + "; dest: " + destination);
        }
		// Returns false and does nothing until init has succeeded.
		if (transferApi != null) {
            if(true == debugChecks) {
               checkEventThread();
            }
			String locationName = source.getLocationName();			
			// An empty location name falls back to the default location.
			if (locationName.length() == 0)
				locationName = TransferPath.getDefaultLocationName();
			
            // normalize() is called on the caller's destination object before its path is read.
            destination.normalize();
            status = transferApi.sendFile(panelUniqueId, source.getPath(), locationName , destination.getPath(), this, true, fileOverrideCase);
		}
		return status;
	}

	public void registerFile(TransferPath file) {
		if (transferApi != null) {
			transferApi.registerFile(file.getPath(), this);
			synchronized (registeredFiles) {
                if(true == toTRACE) {
                    traceLog("Register file: " + file.getPath());
                }
                // The path is recorded so that unregisterAll can release it on close.
                registeredFiles.add(file.getPath());
			}
		}
	}

	public void unregisterFile(TransferPath ev) {
		removeRegisteredFile(ev.getPath());
	}

	

    /**
     * Finds file event info
     * @param panelUniqueId
     * @param localPath
     * @param toReceive
     */
	public TransferInfo findAbsoluteEvent(int panelUniqueId, TransferPath localPath, boolean toReceive) {
        TransferInfo info = null;
		if (transferApi != null){
            if(true == debugChecks) {
               checkEventThread();
            }
			
            FileEvent ev = transferApi.findAbsoluteEvent(panelUniqueId, localPath.getPath(), toReceive);
            if(ev != null)
                info = toTransferInfo(ev);
        }

        return info;
	}

    /**
	 * Adds the tag name for the some local directory
	 * @param tagName
	 * @param localPath
	 */
	public void addTagName(int panelUniqueId, String tagName , Resolution localPath) {
		String strLocalPath = localPath.getPath(false) ;
		if(true == toTRACE) {
            traceLog("addTagName: " + strLocalPath + " -> " + tagName);
        }

        if(true == debugChecks) {
            checkEventThread();
        }
		transferApi.addVirtual(panelUniqueId, tagName, strLocalPath);
	}
	
	/**
	 * Removes the tag name
	 * @param tagName
	 */
	public void removeTagName(int panelUniqueId, String tagName) {
        if(true == toTRACE) {
           traceLog("removeTagName: "+ tagName);
        }         
        if(true == debugChecks) {
           checkEventThread();
        }
        transferApi.removeVirtual(panelUniqueId, tagName);
    }

    /**
	 * Resolves the system path from given a path of a file from tags.
	 * @param tagPath
	 */
	public Resolution getSystemPathFromTag(int panelUniqueId, TransferPath tagPath) {
        String tagName = tagPath.getTagName();
        String tagpathReal = tagPath.getPath();

        String tagPathResolved = null;

        Resolution localPath = null;

        try {
            if(true == debugChecks) {
           	    checkEventThread();
            }
            tagPathResolved = transferApi.getVirtual(panelUniqueId, tagName);
            if(null != tagPathResolved){
           	    localPath = new Resolution(tagPathResolved);
                // This assumes the path starts with the tag name. For example, tag "Docs" with
                // path "Docs/a.txt" gives "/a.txt", which is appended to the resolved directory. A
                // path shorter than the tag throws, and the catch below makes the method return
                // null.
                String filePart = tagpathReal.substring(tagName.length());  // part of the path after tag itself
                localPath.append(filePart);   // and then add the file's name
            } else{
                DebugLog.logMessage("Can't find virtual path from FTAPI, it is allready removed : " + tagPath, LogLevel.WARNING, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        if(true == toTRACE)
            traceLog("getSystemPathFromTag: " + panelUniqueId + ": '" + tagPath + "' -> '" + localPath + '\'');

        // Null when the tag is unknown or when any error occurred.
        return localPath;
	}

    /*
     * Check if tagPath is a valid virtual path
     */
    public boolean isExistVirtualPath(int panelUniqueId, TransferPath tagPath)
    {
        String tagName = tagPath.getTagName();
        try {
            if(true == debugChecks) {
           	    checkEventThread();
            }

            // check directly if we can got real path from ftapi
            String tagPathResolved = transferApi.getVirtual(panelUniqueId, tagName);
            if (null == tagPathResolved)
                return false;
        }
        catch (Throwable e) {
            e.printStackTrace();
            // Any failure during the lookup is treated as the path not existing.
            return false;
         }
        
        return true;
    } 

    /**
     * Sets 'save as' for next incomming transfer (receipt)
     * @param localPath Receiving file on this side
     * @param saveAs name to save this file as
     */
    public void setSaveAsName(Resolution localPath, String saveAs) {
        // The map is created lazily on first use. Hashtable rejects null, so neither localPath nor
        // saveAs may be null.
        if(null == saveAsNames)
            saveAsNames = new Hashtable();
        saveAsNames.put(localPath, saveAs);
    }

    public void confirmView(File file) {
        if(true == debugChecks) {
           checkEventThread();
        }
        transferApi.confirmView(file);
    }

    private TransferInfo toTransferInfo(FileEvent ev) {
        return new TransferInfo(ev);
    }

    private void traceLog(String text) {
        if(toTRACE)
            DebugLog.trace("FTAPI " + sideName() + " " + text);
    }
    
    /**
     * Output appears only when tracing is on. Any paths still listed here were never unregistered.
     */
    public void dumpRegisteredFiles() {
        if (!toTRACE)
            return;
        
        synchronized (registeredFiles) {
            if (registeredFiles.size() > 0) {
                DebugLog.trace("==================== " + sideName() + " - dumpRegisteredFiles() ====================");
                DebugLog.trace("!!! There are " + registeredFiles.size() + " unregistered files left:");
                for (Iterator i = registeredFiles.iterator(); i.hasNext(); ) {
                	final String file = (String) i.next();
                	DebugLog.trace("   " + file);
                }
                DebugLog.trace("========================== dumpRegisteredFiles() =======================");
            }
            else {
                DebugLog.trace("==================== " + sideName() + " - dumpRegisteredFiles() - NO ===============");
            }
        }
    }

	public void unregisterAll() {
		
		// When init has not succeeded, nothing is unregistered and the list is kept.
		if (transferApi != null)
		synchronized(registeredFiles) {
    		for (Iterator i = registeredFiles.iterator(); i.hasNext(); ) {
                String file = (String)i.next();
                transferApi.unregisterFile(file);
                // Entries are removed through the iterator while the lock is held, so the list is
                // empty once the loop ends.
                i.remove();
                if(true == toTRACE)
                    traceLog("Removing on close: " + file);
            }    		
		}
		
	}

	private void removeRegisteredFile(String file) {
		if (transferApi != null)
			transferApi.unregisterFile(file);
				
		synchronized(registeredFiles) {
            if(true == toTRACE) 
                traceLog("Unregister file: " + file);
			// LinkedList.remove drops only the first matching entry, so a path registered twice
			// needs two removals.
			registeredFiles.remove(file);
		}
	}

    private String sideName() {
		return isServerSide() ? "Server" : "Client";
	}
    
    private final void checkEventThread() {
        // Only checked on the client side. A mismatch is logged as critical and the call still
        // goes ahead.
        if((true == debugChecks) && (false == serverSide) && false == SwingUtilities.isEventDispatchThread()) {
            DebugLog.logMessage("Not event dispatch thread in FTAPI. Possible deadlock!", LogLevel.CRITICAL, true);
        }
    }

    /**
	 * Add file Event Subscriber
	 * @param panelUniqueId
	 * @param iq
	 */
	public FileEventSubscriber addSubscriber(int panelUniqueId, InstanceQuery iq, String header) {
		// This replaces any earlier subscriber. updateEvent feeds only the most recent one.
		FileEventSubscriber subscriber = transferApi.addSubscriber(panelUniqueId, iq, header);
		synchronized (eventLock) {
			fileEventSubscriber = subscriber;
			// The panel's transfers known before are other file transfers' (another share of the same
			// peer); updateEvent lists this one's.
			while (fileEventSubscriber.size() > 0)
				fileEventSubscriber.removedEvent(fileEventSubscriber.get(0));
			return fileEventSubscriber;
		}
	}

}
