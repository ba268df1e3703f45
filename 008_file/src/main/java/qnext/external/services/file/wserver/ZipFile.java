package qnext.external.services.file.wserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Helper object to zip files.
 */
public final class ZipFile {
	private ZipOutputStream zipStream;
	/**
	 * Set once finish succeeds. Afterwards every add and any second finish throw
	 * IllegalStateException.
	 */
	private boolean finished = false;
	/**
	 * When true, files added through add get a numbered name instead of failing on a duplicate
	 * entry.
	 */
	private boolean handleRedundancy = false;

	/**
	 * Create a {@code ZipFile} object that will compress files when it is
	 * zipped.
	 *
	 * @param os
	 *            stream to write zip data to
	 * @return initialized {@link ZipFile} instance
	 */
	public static ZipFile openForCompression(OutputStream os) {
		return createZip(os, Deflater.DEFAULT_COMPRESSION);
	}

	/**
	 * Create a {@code ZipFile} object that will package files without
	 * compressing them.
	 *
	 * @param os
	 *            stream to write zip data to
	 * @return initialized {@link ZipFile} instance
	 */
    public static ZipFile openForPackaging(OutputStream os) {
		return createZip(os, Deflater.NO_COMPRESSION);
	}

	private static ZipFile createZip(OutputStream os, int level) {
		ZipFile ret = new ZipFile();
		ret.zipStream = new ZipOutputStream(os);
		ret.zipStream.setLevel(level);
		return ret;
	}

	private ZipFile() {
		// cannot be instantiated directly.
	}

	/**
	 * @return underlying output stream
	 */
	public final OutputStream getOutputStream() {
		return zipStream;
	}

	/**
	 * Add either a file or a directory to this zip file. If it is a directory,
	 * it will be added recursively. Names in zip will be relative to the given
	 * file's directory (i.e. only the file's name is used for the
	 * representation in zip).
	 */
	public final synchronized void add(File fileToZip) throws IOException {
		// Only the last path element is used, so adding "/a/b/dir" puts its entries under "dir/".
		addFile(fileToZip, fileToZip.getName());
	}

	/**
	 * Add either a file or a directory to this zip file. If it is a directory,
	 * it will be added recursively.
	 * Given <code>zipRepresentation</code> will be used to represent given file
	 * within the zip file.
	 */
	private synchronized void addFile(File fileToAdd, String zipRepresentation) throws IOException {

		// before we do our thing, check the sanity of data.
		if (fileToAdd == null) {
			throw new NullPointerException("fileToAdd");
		} else if (zipRepresentation == null || zipRepresentation.length() <= 0) {
			throw new IllegalArgumentException("zipRepresentation is illegal");
		}

		// add the item to zip file
		ensureNotFinished();

		addPath(fileToAdd, zipRepresentation);
	}

	private synchronized void addEntry(String fileName, InputStream fileContents, long fileDate) throws IOException {
		if (fileContents == null) {
			throw new IllegalArgumentException("KZipFile:add():fileContents cannot be null");
		} else if (fileName == null || fileName.length() <= 0) {
			throw new IllegalArgumentException("KZipFile:add():fileName is illegal");
		}

		ensureNotFinished();

		// write it
		writeEntry(fileName, fileContents, fileDate);
	}

	/**
	 * Explicitly close zip file writing any remaining data.
	 *
	 * @return {@code true} if the zip file was successfully finished, or
	 *         {@code false} if an error occurred
	 */
	public final synchronized boolean finish() {
		return finishZip(false);
	}

	/**
	 *
	 * @param deleteIfUnclosed
	 *            not used
	 * @return {@code true} if the zip file was successfully finished, or
	 *         {@code false} if an error occurred
	 */
	private boolean finishZip(boolean deleteIfUnclosed) {
		ensureNotFinished();

		try {
			zipStream.finish();
			// If finish throws, finished stays false and entries may still be added.
			finished = true;
		} catch (IOException ex) {
			// finished stays false
		}

		return finished;
	}

	/**
	 * Paths that are neither a file nor a directory, such as missing ones, are skipped without
	 * error.
	 */
	private void addPath(File fileToAdd, String zipRepresentation) throws IOException {
		if (fileToAdd.isFile()) {
			addFileOrDirectory(fileToAdd, zipRepresentation, true);
		} else if (fileToAdd.isDirectory()) {
			addFileOrDirectory(fileToAdd, zipRepresentation, false);
		}
	}

	private void addFileOrDirectory(File fileToAdd, String zipRepresentation, boolean isFile) throws IOException {
		if (isFile) {
            // compress the file
            if (handleRedundancy ) {
                addWithUniqueName(fileToAdd, zipRepresentation);
            } else {
                writeFile(fileToAdd, zipRepresentation);
            }
		} else {
			// zip path must end with '/'
			String separator = zipRepresentation.charAt(zipRepresentation.length() - 1) == '/' ? "" : "/";
			// The directory goes through the file branch. writeFile opens no stream for it, so an
			// empty directory entry is written before its children.
			addFileOrDirectory(fileToAdd, zipRepresentation + separator, true);
			// for each file in this directory, do same logic.
			File[] fileList = fileToAdd.listFiles();
			// listFiles returns null on an I/O error. The directory entry is then kept without
			// children.
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					// recurse
					addPath(fileList[i], zipRepresentation + '/' + fileList[i].getName());
				}
			}
		}
	}

	private void ensureNotFinished() {
		if (isFinished()) {
			throw new IllegalStateException("The zip file has already been zipped and closed!");
		}
	}

	/**
	 * @return <code>true</code> if this zipped and closed and additional files
	 *         cannot be added.
	 */
	private boolean isFinished() {
		return finished;
	}

	/**
	 * Writes the file as an entry; a missing file is skipped.
	 *
	 * @return always <code>false</code>
	 */
	private boolean writeFile(File fileToZip, String zipRepresentation) throws IOException {
		FileInputStream fileInputStream = null;
		try {
			// Directories are written with null contents, giving an entry with no data.
			if (!fileToZip.isDirectory()) {
				fileInputStream = new FileInputStream(fileToZip);
			}
			writeEntry(zipRepresentation, fileInputStream, fileToZip.lastModified());
		} catch (FileNotFoundException e) {
			return false;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ex) {
					// ignored
				}
			}
		}
		return false;
	}

	private void writeEntry(String zipEntryRepresentation, InputStream fileContents, long fileDate) throws IOException {

		// 32 * 1024 = 32768-byte copy buffer.
		final int BUFFER_SIZE = 32 * 1024;
		byte[] buffer = new byte[BUFFER_SIZE];

		ZipEntry zEntry = new ZipEntry(zipEntryRepresentation);
		zEntry.setTime(fileDate);
		// ZipOutputStream throws a ZipException with "duplicate entry" here for a name already
		// used, before any content is read.
		zipStream.putNextEntry(zEntry);

		if (fileContents != null) {
			int len;
			while ((len = fileContents.read(buffer)) > 0) {
				zipStream.write(buffer, 0, len);
			}
		}

		zipStream.closeEntry();
	}

	/**
	 * Add a file without overwriting already existing files
	 */
	public final void addRedundant(File fileToZip) throws IOException {
        addWithUniqueName(fileToZip, fileToZip.getName());
    }

    private void addWithUniqueName(File fileToZip, String origName) throws IOException {
        boolean finished = false;
        int counter = 0;
        while (!finished) {
            try {
                String nameInArchive = origName;
                if (counter > 0) {
                    // "report.pdf" becomes "report(1).pdf", "README" becomes "README(1)", and
                    // "a.tar.gz" becomes "a.tar(1).gz".
                    int lastDotIndex = origName.lastIndexOf(".");
                    if (-1 == lastDotIndex) {
                        lastDotIndex = origName.length();
                    }
                    String leftPart = origName.substring(0, lastDotIndex);
                    String rightPart = origName.substring(lastDotIndex);
                    nameInArchive = leftPart + "(" + counter + ")" +
                            rightPart;
                }
                writeFile(fileToZip, nameInArchive);
                finished = true;
            } catch (ZipException e) {
                // Other ZipExceptions are rethrown to the caller.
                if (e.getMessage().contains("duplicate entry")) ++counter;
                else throw e;
            }
        }
    }

	/**
	 * Add an entry without overwriting already existing entries
	 *
	 * @param name
	 * 			name of file inside zip (where it should be added)
	 */
	public final void addRedundant(String name, InputStream fileContents, long fileDate) throws IOException {
		boolean finished=false;
		int counter=0;
		while (!finished) {
			try {
				String actualName=name;
				if (counter > 0) {
					// append counter
					int dot=name.lastIndexOf(".");
					if (-1 == dot) {
						dot = name.length();
					}
					String nameWithoutExt=name.substring(0, dot);
					String extension=name.substring(dot);
					actualName = nameWithoutExt+"("+counter+")"+extension;
				}
				// Retrying reuses fileContents, because the duplicate name is rejected before any
				// byte is read from it.
				addEntry(actualName, fileContents, fileDate);
				finished=true;
			} catch (ZipException e){
				// counter has no upper bound and grows until an unused name is found.
				if (e.getMessage().contains("duplicate entry"))++counter;
				else throw e;
			}
		}
	}

	/**
	 *  set whether to automatically provide different name for duplicates
	 * @param handleRedundancy
	 */
	public final void setHandleRedundancy(boolean handleRedundancy) {
		this.handleRedundancy = handleRedundancy;
	}
}
