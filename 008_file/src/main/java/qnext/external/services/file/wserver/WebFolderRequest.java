/*
 * Reads web-folder request parameters from an HTTP connection and turns them into a folder path, a
 * list of file paths and a numeric operation code. Parameter values pass through
 * FileSupport.replaceReferences before they are used. getFileList resolves each |-separated name
 * either against a $/ folder path or as an absolute $/ path. It drops any path that has a ..
 * segment. getOpCode maps the op parameter to the codes that HttpResponder.handle treats
 * specially.
 */
package qnext.external.services.file.wserver;

import java.util.ArrayList;
import java.util.List;

import qnext.client.http.HTTPConnect;
import qnext.external.services.file.com.FileSupport;
import qnext.external.services.file.com.FolderVirtual;

final class WebFolderRequest extends FTRequest {

    public WebFolderRequest(HTTPConnect connect) {
        super(connect);
    }

    /**
     * Returns null when the parameter is absent, otherwise its value after replaceReferences.
     */
    private String getReplacedParam(String param) {
        String result = getParam(param);
        if (result != null) {
            result = FileSupport.replaceReferences(result);
        }
        return result;
    }

    /*
     * Get Web Folder path
     */
    public final String getWebFolderPath() {
        // check the URL path.
        String urlPath = getUrlResource();
        // The leading slash is removed so the URL resource is checked in the same form as the path
        // parameter.
        if (urlPath != null && urlPath.startsWith("/")) {
            urlPath = urlPath.substring(1);
        }

        String webfolderPath = null;
        // The URL path wins when it names a web folder and the path parameter is the fallback. The
        // result is null when neither qualifies.
        if (urlPath != null && FolderVirtual.isWebFolder(urlPath)) {
            webfolderPath = FileSupport.replaceReferences(urlPath);
        } else {
            // check path parameter.
            String webFolderPath = getReplacedParam("path");
            if (webFolderPath != null && FolderVirtual.isWebFolder(webFolderPath)) {
                webfolderPath = webFolderPath;
            }
        }
        return webfolderPath;
    }

    /*
     * Get file list
     */
    public final List getFileList() {
        // get webfolder path
        String webfolderPath = getReplacedParam("path");
        // Only a folder path starting with $/ is kept. Any other value is discarded, which then
        // allows only absolute list entries.
        if (webfolderPath != null && !webfolderPath.startsWith("$/")) {
            webfolderPath = null;
        }

        // get file list
        String fileNameList = getReplacedParam("list");
        // When getParam yields no list, the raw query value is used instead.
        if (fileNameList == null) {
            final String encodedList = getQuery("list");
            if (encodedList != null) {
                fileNameList = FileSupport.replaceReferences(encodedList);
            }
        }

        if (fileNameList != null) {
            // Names are split on |. For example, path "$/docs" with list "a.txt|$/b.txt" yields
            // only "$/docs/a.txt": with a folder, absolute entries are skipped, and without one,
            // relative entries are skipped.
            String[] fileNames = fileNameList.split("\\|");

            List fileList = new ArrayList(fileNames.length);
            for (int i = 0; i < fileNames.length; ++i) {
                String absolutePath = fileNames[i];
                boolean isAbsolutePath = absolutePath.startsWith("$/");
                String filePath = null;

                if (webfolderPath != null && !isAbsolutePath) {
                    filePath = webfolderPath + "/" + fileNames[i];
                } else if (webfolderPath == null && isAbsolutePath) {
                    absolutePath = fileNames[i];   // It is Absolute Path.
                    if (!absolutePath.startsWith("$")) {
                        absolutePath = "$/" + fileNames[i];
                    }
                    filePath = absolutePath;
                }

                // Paths are split on / or \ and checked for a trimmed .. segment, so an entry like
                // "$/docs/../x" is left out.
                if (filePath != null && !hasParentSegment(filePath)) {
                    fileList.add(filePath);
                }
            }

            return fileList;
        }
        // Null means there was no list parameter at all. That differs from an empty list, which
        // means every entry was rejected.
        return null;

    }

    private static boolean hasParentSegment(String path) {
        String[] segments = path.split("[/\\\\]");
        for (int i = 0; i < segments.length; ++i) {
            if ("..".equals(segments[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /*
     * Get OP-Code
     */
    public final int getOpCode() {
        // A missing or unrecognised op yields -1.
        int opCode = -1;
        String op = getParam("op");

        if (op != null) {
            if (op.equals("list")) {
                opCode = 100;
            } else if (op.equals("download")) {
                opCode = 110;
            } else if (op.equals("search")) {
                opCode = 130;
            } else if (op.equals("info")) {
                opCode = 131;
            }
        }
        return opCode;
    }

}
