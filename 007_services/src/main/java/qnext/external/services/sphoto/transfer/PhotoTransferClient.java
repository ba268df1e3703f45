/*
 * Connects a broadcast node peer to the photo service. The constructor builds, starts and
 * initializes a send request whose components are the data receiver, the node cache, this client
 * as configurator, the synchronizable manager if present, a transfer cache and the file transfer
 * if one is registered. Outgoing data reaches forwardData from the receiver's observer or, for
 * sync commands, from receive, and leaves through callback.sendDataTo. Incoming byte arrays go to
 * the output consumer set through DataReceiver.setOutput, and incoming commands go to the
 * service's synchronizable manager.
 */
package qnext.external.services.sphoto.transfer;

import java.io.File;

import qnext.external.services.common.base.KBaseClient;
import qnext.external.services.common.data.interf.DataConsumer;
import qnext.external.services.common.data.interf.DataSource;
import qnext.external.services.common.network.ClientListener;
import qnext.external.services.common.sync.Command;
import qnext.external.services.common.sync.CommandTarget;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.RequestBuilder;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.external.services.sphoto.KPSService;
import qnext.external.services.sphoto.core.PhotoSettings;
import qnext.services.api.BroadcastNode;
import qnext.services.api.CommonAPI;

/** Client that exchanges photo data with the peer over the broadcast node. */
public class PhotoTransferClient extends KBaseClient implements Disposable, ClientListener, CommandTarget {
	
	protected static boolean debugServerClient = false;
	protected static boolean debugClientServer = false;
	private static final boolean DEBUG = false;
	
	static {
		// PhotoSettings.LAST_ERROR is used as the log tag, so both debug flags are read only when
		// it is non-null; otherwise they stay false and no log is opened.
		if (null != PhotoSettings.LAST_ERROR) {
			debugServerClient = DebugLog.isEnabled("dbgTransferServerClient", false);
			debugClientServer = DebugLog.isEnabled("dbgTransferClientServer", false);
			if (true == debugServerClient || true == debugClientServer) {
				DebugLog.openLog(PhotoSettings.LAST_ERROR, "S:\\services\\KDbg_Photo_Transfer.log", 0);
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//  C L A S S  D A T A.
	//////////////////////////////////////////////////////////////////////////////

	protected KPSService service;
	
	protected qnext.external.services.common.data.node.NodeCache nodeCache;
	
    protected DataConsumer output;
	
	/** Receives data from machines on the other side.*/
	private DataReceiver dataReceiver = new DataReceiver();
	
	protected Context sendRequest;

	/**
	 * Registered first in the send request builder; its class is also handed to the
	 * SendRequestFactory constructor.
	 */
	public class DataReceiver implements DataSource, Disposable {
		
        private DataConsumer observer = new DataConsumer() {
			public void consume(Object data) {
				if (null != PhotoSettings.LAST_ERROR && true == debugServerClient) {
					byte[] bData = (byte[]) data;
					// Writes one tab-separated line: peer->user direction, wall-clock milliseconds
					// and the payload's byte count.
					DebugLog.write(PhotoSettings.LAST_ERROR, getPeerName() + "->" + getUserName() + "\t" + System.currentTimeMillis() + "\t" + bData.length);
				}
				forwardData(data);
			}
		};

        public DataConsumer getObserver() {
			return observer;
		}

        /**
         * This sets the enclosing client's output field, which onDataReceived feeds with incoming
         * byte[] data.
         */
        public void setOutput(DataConsumer consumer) {
			output = consumer;
		}
		
		/**
		 * After this, getObserver returns null.
		 */
		public void destroy() {
			Disposer.dispose(observer);
			observer = null;
		}
		
	}

	public PhotoTransferClient(CommonAPI api, BroadcastNode bnClient, Object connectionType) throws Exception {
		super(api, bnClient);
		// The connection type must be a KPSService, otherwise the cast throws a ClassCastException
		// and construction fails.
		service = (KPSService) connectionType;
		setListener(this);
		// A failed start is only traced, so the client is still constructed.
		if (!startCommunication()) {
			DebugLog.trace("Could not start communication module.");
		}
	}

	@Override
	public Object getClientState() {
		return service;
	}
	
	protected boolean startCommunication() {
		boolean noError = true;

		nodeCache = service.getSendNodeSet();

        qnext.external.services.sphoto.album.ui.settings.drm.DrmSettings viewPortDrm = service.getDRMConfiguration();
		boolean isFullResolution = !viewPortDrm.isDrmActive();

        qnext.external.services.common.sync.SynchronizableManager syncManager = service.getSynchronizableManager();

		try {
			// The anonymous subclass always creates its command with true, whatever isExternalCall
			// value the factory passes in.
			sendRequest = new qnext.external.services.common.data.send.SendRequestFactory(dataReceiver.getClass()) {
				@Override
				protected qnext.external.services.common.data.send.SendCommand createCommand(boolean isExternalCall) {
					return super.createCommand(true);
				}
			};
		} catch (Exception e1) { e1.printStackTrace(); }
		
		// Components are added in this order, and this client is the configurator.
		RequestBuilder rqBuilderSend = sendRequest.getRequestBuilder();
		rqBuilderSend.add(dataReceiver);
		rqBuilderSend.add(nodeCache);
		rqBuilderSend.add(this); // Configurator.
		
		if (null != syncManager) {
			rqBuilderSend.add(syncManager);
			// the viewer on the other side follows the viewer in control (see receive)
			syncManager.register(this);
		}

        qnext.external.services.sphoto.transfer.cache.PhotoTransferCache cache = new qnext.external.services.sphoto.transfer.cache.PhotoTransferCache();
		cache.setViewport(viewPortDrm);
		cache.setApi(api);
		rqBuilderSend.add(cache);
		
		// Inject the Transfer File Registry.
        Object fileTransfer = qnext.external.services.common.network.filetransfer.FileTransferRegistry.getTransfer();
		if (null != fileTransfer) {
            qnext.external.services.common.network.filetransfer.FileTransferRegistry.attach(fileTransfer, api);
			rqBuilderSend.add(fileTransfer);
		} else {
			DebugLog.report("PSS: File transfer is not initialized in the configurator!!!", DebugLog.LogLevel.WARNING, false);
		}
		
		// Initialize runs only after start reports STARTED; the result is true only if start gives
		// STARTED and initialize then gives DONE.
		CommandResult resultSend = sendRequest.start();
		noError = (CommandResult.STARTED == resultSend);

		if (true == noError) {
			CommandResult resultInit = sendRequest.initialize();
			noError = (CommandResult.DONE == resultInit);
		}
	
		return noError;
	}

    /**
     * The parameter output hides the field of the same name, which is why the field is reached as
     * this.output. The method returns true only for byte[] or Command input; File and other
     * objects are traced and return false.
     */
    public boolean onDataReceived(qnext.external.services.common.network.ClientCallback callback_notUsed12131, qnext.external.services.common.base.ClientInfo idClient_notUsed, int code, Object output) {
        boolean retValue = false;

		if (null != PhotoSettings.LAST_ERROR && true == debugClientServer && output instanceof byte[]) {
			byte[] bData = (byte[]) output;
			DebugLog.write(PhotoSettings.LAST_ERROR, getPeerName() + "->" + getUserName() + "\t" + System.currentTimeMillis() + "\t" + bData.length);
		}
		
		if (output instanceof byte[]) {
			// The output consumer must be set through DataReceiver.setOutput before any bytes
			// arrive.
			this.output.consume(output);
			retValue = true;
		} else if (output instanceof Command) {
			// a command of the viewer on the other side, for the other viewers of this service
			service.getSynchronizableManager().dispatch((Command) output, this);
			retValue = true;
		} else if (output instanceof File) {
            DebugLog.trace("File in the server");
		} else {
            DebugLog.trace("Object in the server");
		}
		return retValue;
	}

	protected void forwardData(Object data) {
		// A transport mode of 1 selects send mode 0; any other transport mode, for example 0,
		// keeps send mode 1.
		int mode = 1;
		if (1 == networkHub.getTransportMode()) {
			mode = 0;
		}
		callback.sendDataTo(mode, data);
	}

	/** Sends a command of another viewer of this service to the viewer on the other side. */
	public void receive(int channel, Command command) {
		forwardData(command);
	}

	@Override
	public void destroy() {
		// Unregistering first stops the manager from calling receive during teardown.
		service.getSynchronizableManager().unregister(this);
		if (isSelfPeer()) {
            ((qnext.external.services.common.sync.SynchronizableManager) sendRequest.getComponents().lookup(qnext.external.services.common.sync.SynchronizableManager.class)).dispatch(new qnext.external.services.common.sync.SyncEvent());
		}
		
        // The fields are nulled only after their objects have been disposed.
        Disposer.dispose(new Object[] {sendRequest, dataReceiver} );
		sendRequest = null;
		dataReceiver = null;
		output = null;
	}

}
