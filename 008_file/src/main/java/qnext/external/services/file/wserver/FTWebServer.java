/*
 * Holds a virtual folder tree and hands GET, POST and resource requests to one WebFileHandler,
 * passing mode 1, 2 or 3. init parses the share description from secureParse when it is non-empty
 * and otherwise from xmlParse with the older parser. It then keeps only the top-level children
 * that still exist on disk and refreshes their date and size. getSupportLevel creates the handler
 * lazily from the service and root that init set, so init must run first; until the handler
 * exists, every process call returns false.
 */
package qnext.external.services.file.wserver;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import qnext.client.http.HTTPConnect;
import qnext.external.services.file.FTPParser;
import qnext.external.services.file.FileShareService;
import qnext.external.services.file.com.FolderVirtual;
import qnext.external.services.file.com.OldFTPParser;
import qnext.services.api.ServiceAPI;

/**
 * File sharing web server service
 */
public class FTWebServer {
	private WebFileHandler webFileHandler;
    private FileShareService shareService;
	private FolderVirtual root;

	public boolean processGet(HTTPConnect conn){
		boolean isProcessed = false;
		if (webFileHandler != null) {
			isProcessed = webFileHandler.handle(conn, 1);
		}
		return isProcessed;
	}

	public boolean processPost(HTTPConnect conn) {
		boolean isProcessed = false;
		if (webFileHandler != null) {
			isProcessed = webFileHandler.handle(conn, 2);
		}
		return isProcessed;
	}

	/**
	 * Returns false for a path that is neither a file nor a directory, or that throws on access,
	 * so the caller drops it; a directory gets size 0.
	 */
	private static boolean updateFileAttributes(FolderVirtual fileItem) {
		String systemPath = fileItem.getPathSystem();
		try {
			File file = new File(systemPath);
			if (!file.isFile() && !file.isDirectory()) return false;
			fileItem.setFileDate(file.lastModified());
			if (file.isFile()) fileItem.setFileSize(file.length());
			else fileItem.setFileSize(0);
			return true;
		} catch (SecurityException ex) {
			// inaccessible path is filtered out
		} catch (Exception ex) {
			// failing path is filtered out
		}
		return false;
	}

	public void init(FileShareService fileShareService, String xmlParse, String secureParse) {
		if (secureParse.length() > 0) root = new FTPParser().XMLParse(secureParse);
		else root = new OldFTPParser().XMLParse(xmlParse);
		updateFilter(root);
		this.shareService = fileShareService;
	}

	/**
	 * Only the root's direct children are checked, not deeper levels.
	 */
	private static void updateFilter(FolderVirtual root) {
		Vector<FolderVirtual> temp = new Vector<FolderVirtual>();
		FolderVirtual updated;
		Vector array = root.getChildList();
		for (int i = 0; i < array.size(); i++) {
			updated = (FolderVirtual) array.get(i);
			if (updateFileAttributes(updated)) temp.add(updated);
		}
		root.setChildList(temp);
	}

	public void closeService() {
	}

	public boolean processResourceRequest(HTTPConnect conn) {
		boolean isProcessed = false;
		if (webFileHandler != null) {
			isProcessed = webFileHandler.handle(conn, 3);
		}
		return isProcessed;
	}

	public int getSupportLevel(ServiceAPI api) {
		if (webFileHandler == null) {
			// Created once; later calls keep the first handler even if they pass a different api.
			webFileHandler = new WebFileHandler(this.shareService, api, this.root);
		}
		return 1; //allow always
	}

	public boolean sendingResource(HTTPConnect conn, String mimeType) {
		// Names starting with "_" and ending in ".js", e.g. "_main.js", are marked as
		// gzip-encoded.
		if (mimeType.startsWith("_") && mimeType.endsWith(".js")) {
			conn.response.addHeader("Content-Encoding", "gzip");
		}

		boolean ie = FTRequest.isInternetExplorer(conn);

		/* we can cache images */
		if (ie) {
			boolean image = false;
			String lower = mimeType.toLowerCase();
			image = lower.endsWith("gif") || lower.endsWith("jpg") || lower.endsWith("png") || lower.endsWith("bmp");
			if (image) {
				conn.response.addHeader("Cache-control", "post-check=3600, pre-check=43200");
				Date expires = new Date();
				// 1000*60*60*24*30 = 2,592,000,000 ms, which is beyond int range, hence the long
				// literal.
				expires.setTime(expires.getTime() + (1000L * 60 * 60 * 24 * 30)); // 30 days
				String expiresStr = HttpResponder.formatHttpDate(expires);
				conn.response.addHeader("Expires", expiresStr);
			}
		}
		return true;
	}
}
