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
		} catch (IOException ex) {
			// the stream is closed below
		} finally {
			try {
				// The output is closed in every case so the reader of the stream sees its end.
				output.close();
			} catch (IOException ex) {
				// ignored
			}
		}
	}
}
