package com.zalrelix.eim.service.xmpp.chat.extension.filetransfer;

/**
 * Told of the files that contacts offer.
 */
public interface IncomingFileHandler {

	/**
	 * A contact offers a file; accept it through request.createSession() or refuse it with
	 * request.decline().
	 */
	void onFileRequest(IncomingFile request);
}
