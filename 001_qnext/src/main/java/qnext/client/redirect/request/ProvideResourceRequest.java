/*
 * Uploads a caller-supplied InputStream to /json/provide_res_test, with ids and resource
 * identifiers as query parameters. Because openContentStream returns that stream,
 * HttpRequest.execute takes its postStream branch. It passes streamLength as the content length,
 * the form parameters, this object as the transfer listener and the default content type. During
 * the upload, transferProgress logs each progress event. A response that reaches parsing is
 * reported as success.
 */
package qnext.client.redirect.request;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;

import java.io.InputStream;
import java.net.URL;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.resource.ResourceRequestDialog;
import qnext.client.redirect.resource.ResourceItem;

/**
 * Posts a resource stream to the server and logs the transfer progress.
 */
public class ProvideResourceRequest extends HttpRequest implements Executable, IListenerTransfer {

	public static final int BUFFER_SIZE = 4096;

	private InputStream inputStream;
	
	private ResourceRequestDialog dialog;
	private ResourceItem resource;
	private String resourceName;
	private long streamLength;
	private long offset;
	private long totalSize;
	
	private boolean done = false;
	private long startTime;
	
	/**
	 * resUuid and destUid are added only when resource is non-null. In that case serverUserId must
	 * also be non-null, or toString throws a NullPointerException. A null resUuid is skipped by
	 * addParamIfPresent.
	 */
	public ProvideResourceRequest(Redirect redirect, RedirectSession connection, 
			URL url, Integer bnioId, Integer userId, Integer pcId, Integer serverUserId,
			String resUuid, String resName, 
			long streamLength,
			long totalSize,
			ResourceItem resource,
			InputStream stream)
	{
		super(redirect, connection,url,"/json/provide_res_test");
		
		if(bnioId != null)
			this.addParamIfPresent("uid", bnioId.toString());
		if(userId != null)
			this.addParamIfPresent("sid", userId.toString());
		if(pcId != null)
			this.addParamIfPresent("pid", pcId.toString());	
		if(resource != null){
			this.addParamIfPresent("resUuid", resUuid);
		}	
		if(resource != null){
			this.addParamIfPresent("destUid", serverUserId.toString());
		}	
		
		this.resource = resource;
		this.inputStream = stream;
		this.resourceName = resName;
		this.streamLength = streamLength;
		this.totalSize = totalSize;
	}
	
	/**
	 * Returning 1 lets execute get past its request-type check and send the request.
	 */
	@Override
	protected int getRequestType() {
		return 1;
	}


	/**
	 * Autoboxed and handed to postStream as the declared length of the uploaded stream.
	 */
	@Override
	protected Long getContentLength(){
		return this.streamLength;
	}

	/**
	 * A non-null stream selects the streaming post. If the constructor got null, execute falls
	 * back to a binary post of body instead.
	 */
	@Override
	protected InputStream openContentStream(){
		return this.inputStream;
	}

	/**
	 * The response bytes are ignored. Any reply that passed execute's status-200 and
	 * non-null-content checks counts as success with data true.
	 */
	@Override
	protected ServerResponse parseResponse(byte[] response) throws Exception {
		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setErrorCode(1);
		serverResponse.setServerData(true);
		return serverResponse;
	}

	/**
	 * Logs the event state with the expected and total counts, then returns false.
	 */
	@Override
	public boolean transferProgress(EventTransferProgress event){


		long numberOfBytesTotal = event.getCountTotal();
		long bytesTransferred = event.getCountExpected();

		event.getState();
		this.logger.info(event.getState().toString() + ": " + bytesTransferred + " of " + numberOfBytesTotal);
		return false;

	}
}
