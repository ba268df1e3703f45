package qnext.external.services.file.wserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Task to do the zip-ing 
 */
final class ZipPackagingTask implements Runnable {
	private OutputStream output;
	private ArchiveInfo source;

	ZipPackagingTask(WebFileHandler handler, OutputStream output, ArchiveInfo source) {
		this.output = output;
		this.source = source;
	}
	
	public final void run() {
		// Files are stored uncompressed, and same-named files get numbered names instead of
		// failing.
		ZipFile zip = ZipFile.openForPackaging(output);
		zip.setHandleRedundancy(true);
		try {
			int i = 0;
			int total = source.files.size();
			// An IOException from any file ends the loop. Later files are left out and finish is
			// not called.
			while (i < total) {
				File file = (File) source.files.get(i);
				zip.add(file);
				i++;
			}
			zip.finish();
			// Closed only after success so the reader of the stream sees its end. After a failure
			// the output stays open and the pipe breaks when this thread ends, so the reader fails.
			output.close();
		} catch (IOException ex) {
			throw new RuntimeException("Packaging the archive failed", ex);
		}
	}
}
