/*
 * Holds a list of files with the time it was created and a zip file name derived from a folder
 * name. It exposes the file count, that name, and the creation time in milliseconds as a string.
 */
package qnext.external.services.file.wserver;

import java.util.List;

final class ArchiveInfo {

    private final long createdAt;

    /**
     * The list is stored as given, not copied, so later changes by the caller show up in
     * getFileCount.
     */
    final List files;
    private final String fileName;

    public ArchiveInfo(List aFiles, String folderName) {
        files = aFiles;
        createdAt = System.currentTimeMillis();

        // A null or empty folder name falls back to the fixed name. Otherwise the name goes
        // through WebFileHandler.toValidFileName and gets a .zip suffix.
        if (folderName != null && 0 < folderName.length()) {
            fileName = WebFileHandler.toValidFileName(folderName, 60, -1, '_') + ".zip";
        } else {
            fileName = "QnextFileWebcast.zip";
        }
    }

    public final int getFileCount() {
        return files.size();
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getTimestamp() {
        return String.valueOf(createdAt);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.valueOf(createdAt)).append(" files count=").append(files.size());
        return builder.toString();
    }

}
