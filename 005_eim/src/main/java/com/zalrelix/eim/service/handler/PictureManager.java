/*
 * Fetches contact pictures over HTTP on a thread pool and reports each outcome to the session's
 * listener. download queues a PictureDownloadTask, which takes the URL from the checksum text and
 * performs a GET. On status 200 it sends a PictureMessage with the bytes; on another status or an
 * I/O or codec failure it sends a PictureChecksumMessage with a null checksum. shutdown stops the
 * pool when the session disconnects.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.model.picture.EIMTypePicture;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.concurrent.ThreadPool;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Picture manager.
 */
class PictureManager {

	/**
	 * Read once when the class loads, and gates only the start and finish trace lines.
	 */
	static final boolean LOG_PICTURE = EIMLogger.getInstance().getTagFlag("MsLogPicture", true);
	
	private final MySpaceUserSession session;
	private final ThreadPool executor;
	
	private class PictureDownloadTask implements Runnable {

		/**
		 * Selects the event constructors that leave out the user.
		 */
		private boolean withoutUser;
		
		private final UidUser user;
		
		private final EIMChecksum checksum;

		public PictureDownloadTask(boolean _withoutUser, UidUser _user, EIMChecksum _checksum) {
			withoutUser = _withoutUser;
			user = _user;
			checksum = _checksum;
		}

		@Override
		public void run() {
			byte[] data = null;

			// The checksum holds the picture URL before the '@'
			final String urlString = checksum.getChecksum();
			final int x = urlString.indexOf("@");
			final String url_txt = urlString.substring(0, x);
			URL url = null;
			try {
				url = new URL(url_txt);
			} catch (MalformedURLException ex) {
				EIMLogger.getInstance().traceErr(EIMLogger.LogModule.MS, "-> Invalid picture URL: " + url_txt);
				// Ends the task without sending any event, unlike the other failures, which report
				// a null checksum.
				return;
			}
			try {
				if (LOG_PICTURE) {
					EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS, "-> Start picture download, uid: " + user + ": " + url);
				}
				// URL.getPort gives -1 when the URL names no port, so the scheme's default port is used instead.
				int port = url.getPort();
				if (port <= 0) {
					// For an http URL this is 80, and for https it is 443.
					port = url.getDefaultPort();
				}
				final IHttpResponseClient response = FactoryHttp.createClient(new PropertiesConnection(url.getHost(), port))
						.executeGet(url.toExternalForm(), null);
				// Any other status, such as 404, leaves data null and leads to the failure event.
				if (response.getStatusCode() == 200) {
					final IHttpContentInSimple content = (IHttpContentInSimple) response
							.getContentIn();
					data = content.getAsBytes();
				}
			} catch (final IOException e) {
				// Network and codec failures are logged as warnings and also leave data null.
				EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.MS, e);
			} catch (final ProtocolCodecException e) {
				EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.MS, e);
			}
			if (null != data) {
				if (LOG_PICTURE) {
					EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS,
							"<- Finish picture download, uid: " + user + ", checksum: " + checksum);
				}

				// Stored with type UNKNOWN, since no format detection happens here.
				final EIMPictureData pict = new EIMPictureData(EIMTypePicture.UNKNOWN, data);
				PictureMessage evt = null;
				if (withoutUser) {
					evt = new PictureMessage(pict, checksum, url);
				} else {
					evt = new PictureMessage(user, pict, checksum, url);
				}
				// session.send hands the event to the listener's notifyListeners.
				session.send(evt);
			}
			else {
				EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MS, "<- Picture download failed, uid: " + user + ", checksum: " + checksum);
				PictureChecksumMessage evt = null;
				if (withoutUser) {
					evt = new PictureChecksumMessage(null);
				} else {
					evt = new PictureChecksumMessage(user, null);
				}
				session.send(evt);
			}
		}
	};

	/**
	 * Ctor.
	 */
	public PictureManager(MySpaceUserSession _session) {
		session = _session;
		// One pool per PictureManager, and so one per session, since the session builds its
		// manager in its constructor.
		executor = ThreadPool.create("MySpace picture manager", 10, 100L);
	}
	
	/**
	 * Download picture from url.
	 */
	public void download(boolean _withoutUser, UidUser _user, EIMChecksum _url) {
		// Returns at once; the result arrives later as an event sent from the pool thread.
		executor.submit(new PictureDownloadTask(_withoutUser, _user, _url));
	}

	/**
	 * Shutdown.
	 */
	public void shutdown() {
		// Called from the session's disconnect.
		executor.shutdown();
	}

}
