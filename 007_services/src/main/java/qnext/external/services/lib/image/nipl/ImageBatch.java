/*
 * Holds the output buffers of a native processing run, along with a part size and a speed given at
 * construction. JniGraphImage.process passes a batch to the native side and, when configured,
 * calls saveImages to dump each byte[] buffer as a JPEG file. printBuffers writes the same bytes
 * to standard output, and destroy empties and drops the buffer list.
 */
package qnext.external.services.lib.image.nipl;

import java.awt.Dimension;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

public class ImageBatch extends NativeObject {
	// buffers of output images.
	private volatile Vector imageBuffers;
	/**
	 * Only the constructor sets this and speedProcess, and destroy clears this one.
	 */
	private volatile Dimension sizePartProcess;
	private volatile float speedProcess;
	
	
	public Vector getImageBuffers() {
		return imageBuffers;
	}



	public ImageBatch(Vector imageBuffers, Dimension sizePartProcess, float speedProcess) {
		super();
		this.imageBuffers = imageBuffers;
		this.sizePartProcess = sizePartProcess;
		this.speedProcess = speedProcess;
	}
	
	// Prints the bytes of each buffer, one buffer per line.
	public void printBuffers () {
		// Each element is cast to byte[], so any other element type throws ClassCastException; a
		// null element prints an empty line.
		for (int i = 0; i < imageBuffers.size(); i++) {			
			byte[] buffer = (byte[]) imageBuffers.elementAt(i);

			if (null != buffer) {
				for (int j = 0; j < buffer.length; j++) {
					System.out.print(buffer[j] + " ");
				}
			}

			System.out.println();
		}
	}
	
	// Writes each byte buffer as a numbered .jpg file into the first unused numbered sub-directory.
	public void saveImages(String imageRealPath) {
		try {
			if (null != imageBuffers) {
				File dir = null;
				int lastDirNum = 0;
				
				while (true) {
					// The post-increment tries 0, 1, 2 and so on, stopping at the first name that
					// does not exist; with "0" and "1" present, files go into "2".
					dir = new File(imageRealPath, "" + lastDirNum++);
					if (!dir.exists()) {
						break;
					}
				}
				
				for (int nIndex = 0; nIndex < imageBuffers.size(); nIndex++) {
					byte[] jpegBuffer = null;
					Object jBuff = imageBuffers.get(nIndex);
					
					// Null or non-byte[] entries are skipped but still use up their index, so
					// buffers at 0 and 2 give "00.jpg" and "02.jpg".
					if (null != jBuff && jBuff instanceof byte[]) {
						jpegBuffer = (byte[]) jBuff;
						
						// The directory is created lazily, so a batch with no byte[] entries
						// creates nothing.
						if (!dir.exists()) {
							dir.mkdir();
						}
						
						String fileName = "";
						// Index 0 gives "00.jpg", 8 gives "08.jpg", 9 gives "09.jpg" and 10 gives
						// "10.jpg".
						if (nIndex < 10) {
							fileName += 0;
						}
						
						fileName += (nIndex + ".jpg");
						File file = new File(dir, fileName );
						RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
						try {
							accessFile.write(jpegBuffer);
						} finally {
							accessFile.close();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is only printed, and files written before it stay on disk.
			e.printStackTrace();
		}
	}
	
	@Override
	public void destroy() {
		if (null != imageBuffers) {
			// The Vector is the caller's own object, stored by reference, so clearing it also
			// empties it for anyone else holding it.
			imageBuffers.clear();
			imageBuffers = null;
		}
		
		sizePartProcess = null;
	}
}
