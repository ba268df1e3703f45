/*
 * Uploads a resource's bytes as the body of a request to the provide-resource-stream path and
 * shows the transfer's progress in a dialog. openContentStream picks the body: JSON and plain-text
 * mime types are read fully into memory and gzipped, while other types stream straight from the
 * source. getContentLength reads the compressed flag that openContentStream sets, so it reports
 * the gzipped size only after openContentStream has run. As an IListenerTransfer, transferProgress
 * turns each transfer state into status text, sizes and a rate on the dialog.
 */
package qnext.client.redirect.request;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.resource.ResourceRequestDialog;
import qnext.client.redirect.resource.ResUtil;
import qnext.client.redirect.resource.ResourceItem;

public class ProvideResourceStreamRequest extends HttpRequest implements Executable,IListenerTransfer {
	Logger streamLogger=LogFactory.getLogger(LogCategory.REDIRECT);
	/**
	 * Chunk size used when copying the source into the gzip stream.
	 */
	public static final int BUFFER_SIZE=4096;
	private InputStream sourceStream;
	private ResourceRequestDialog dialog;
	private ResourceItem resource;
	private String resourceName;
	/**
	 * Uncompressed size of the content; it is also sent as Qnext-Desktop-Content-Length when the
	 * body is gzipped or a length is declared.
	 */
	private long contentLength;
	/**
	 * Set only by openContentStream when it gzips the body; until then it stays 0, which is also
	 * what Started shows for an uncompressed upload.
	 */
	private long compressedLength;
	/**
	 * A negative value means no declared length, and getContentLength then falls back to
	 * contentLength.
	 */
	private long declaredLength;
	private boolean compressed=false;
	/**
	 * Set on the Started event; the InProgress rate is measured from this time.
	 */
	private long transferStartTime;

	public ProvideResourceStreamRequest(Redirect redirect, RedirectSession session, URL server, Integer uid, Integer sid, Integer pid, Integer destuid, String resuuid, String resourceName, long declaredLength, long contentLength, ResourceItem resource, InputStream sourceStream,ResourceRequestDialog dialog) {
		super(redirect, session, server, "/json/provide_res_stream");
		if (uid != null)
			addParamIfPresent("uid", uid.toString());
		if (sid != null)
			addParamIfPresent("sid", sid.toString());
		if (pid != null)
			addParamIfPresent("pid", pid.toString());
		if (resource != null)
			addParamIfPresent("resUuid", resuuid);
		if (resource != null)
			addParamIfPresent("destUid", destuid.toString());
		this.resource=resource;
		this.sourceStream=sourceStream;
		this.dialog=dialog;
		this.resourceName=resourceName;
		this.contentLength=contentLength;
		this.declaredLength=declaredLength;
	}

	/**
	 * Returns the fixed request type 1 without checking any parameters.
	 */
	@Override
	protected int getRequestType() {
		return 1;
	}

	@Override
	protected InputStream openContentStream() throws IOException{
		// json and plain text are sent gzipped
		if(resource.getMimeType().contains("json") || resource.getMimeType().contains("plain") ) {
			// The whole compressed body is held in memory so that its exact length is known before
			// sending.
			final ByteArrayOutputStream baos=new ByteArrayOutputStream();
			GZIPOutputStream gzos=new GZIPOutputStream(baos);
			byte[] buffer=new byte[BUFFER_SIZE];
			int numRead;
			while((numRead=sourceStream.read(buffer,0,BUFFER_SIZE)) != -1) {
				gzos.write(buffer,0,numRead);				
			}
			// The source is closed here because the gzipped copy replaces it, and toByteArray must
			// come after gzos.close so that the gzip trailer is included.
			sourceStream.close();
			gzos.flush();
			gzos.close();
			final byte[] data=baos.toByteArray();
			ByteArrayInputStream bais=new ByteArrayInputStream(data);
			super.addParam("Content-Encoding", "gzip");
			super.addParam("Qnext-Desktop-Content-Length",Long.toString(contentLength));
			// Recording the compressed size and flag here is what makes getContentLength return
			// the gzipped length.
			this.compressedLength=data.length;
			this.compressed=true;
			return bais;
		}
		if(declaredLength >= 0) {
			// with a declared length, also report the actual content length
			super.addParam("Qnext-Desktop-Content-Length", Long.toString(contentLength));
		}
		// For other types the source stream is handed over unread and unclosed.
		return sourceStream;
	}
	
	/**
	 * Example: content 5000 gzipped to 1200 gives 1200; uncompressed with declared 8000 gives
	 * 8000; uncompressed with declared -1 gives 5000.
	 */
	@Override
	protected Long getContentLength() {
		if(compressed)
			return this.compressedLength;
		if(declaredLength >= 0)
			return this.declaredLength;
		return this.contentLength;
	}
	
	@Override
	protected ServerResponse parseResponse(byte[] response) throws Exception {
		// The response bytes are not read; the result is always error code 1 with data true.
		ServerResponse result=new ServerResponse();
		result.setErrorCode(1);
		result.setServerData(true);
		return result;
	}

	@Override
	public boolean transferProgress(EventTransferProgress event) {
		// Without a dialog nothing is tracked, and transferStartTime is never set.
		if(dialog==null)
			return false;
		long curTime;
		long elapsedSeconds;
		long kbps=0;
		long percent;
		
		long countTotal=event.getCountTotal();
		long countExpected=event.getCountExpected();
		EventTransferProgress.State state=event.getState();
		
		curTime=System.currentTimeMillis();
		switch(state){
			case Started:
				dialog.updateResourceItemStatus(resource,"Started");
				dialog.updateResourceItemSize(resource,contentLength);
				dialog.updateResourceItemCompressed(resource,this.compressedLength);
				transferStartTime=System.currentTimeMillis();
				break;
			case Failed:
				dialog.updateResourceItemStatus(resource,"Failed");
				break;
			case Cancelled:
				dialog.updateResourceItemStatus(resource,"Cancelled");
				break;
			case Cancelling: 
                dialog.updateResourceItemStatus(resource,"Cancelling");
                break;
			case InProgress:
				dialog.updateResourceItemStatus(resource,"In Progress");
				dialog.updateResourceItemSent(resource,countTotal);
				// Seconds are truncated before subtracting, so a start at 10.9 s and a call at
				// 11.1 s count as 1 second.
				elapsedSeconds=(System.currentTimeMillis() / 1000) - (this.transferStartTime / 1000);
				// Within the first counted second no rate is shown, which also avoids dividing by
				// zero.
				if(elapsedSeconds > 0){
					// Example: 3,145,728 bytes after 6 seconds gives 3072 KB / 6 = 512; integer
					// division drops any fraction.
					kbps=(countTotal / 1024) / elapsedSeconds;
					String msg=kbps + " kps";
					if(countExpected > 0){
						// Example: 750 of 3000 expected bytes gives 75000 / 3000 = 25%.
						percent=(countTotal * 100) / countExpected;
						msg+=" (" + percent + "%)";
					}
					dialog.updateResourceItemStatus(resource,msg);
				}
				break;
			case Finished:
				// The total time is measured from the resource's own start time, not from
				// transferStartTime.
				String time=ResUtil.msToSecondString(curTime-resource.getStartTime().getTime());
				dialog.updateResourceItemStatus(resource,"Done in " + time + "s");
				streamLogger.info("done transfering resource " + resource.toString() + " in " + time + "s");
				break;
			default:
				break;
		}
		// False is returned for every state, as it is when there is no dialog.
		return false;
	}
}
