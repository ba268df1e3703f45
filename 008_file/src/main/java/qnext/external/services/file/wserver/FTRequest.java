/*
 * Gives read-only access to an HTTPConnect's request, adding parsing on top of plain delegation.
 * Boolean parameters accept true/on/yes and false/off/no in any case. Multipart form fields are
 * found by scanning the raw body line by line. The output format comes from the output parameter,
 * from the resource's extension, or from a type stored through setOutputType. Browser checks read
 * the User-Agent header, and a missing header counts as empty text.
 */
package qnext.external.services.file.wserver;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qnext.client.http.HTTPConnect;

/**
 * Wraps an HTTP connection and gives access to the parameters and headers
 * of its request.
 */
public class  FTRequest {
	// Regex pattern to extract the file extension (type)
	private static final Pattern EXTENSION_PATTERN = Pattern.compile("\\.([^/]+)$");
    /**
     * Every getter reads through this connection; nothing from the request is stored in this
     * object.
     */
    private final HTTPConnect httpConnect;
    /**
     * Set only through setOutputType; getOutputParam never reads it, only isXmlOutput and
     * isJsonOutput do.
     */
    private String outputType;


    public FTRequest(HTTPConnect conn) {
        this.httpConnect = conn;
    }

    public HTTPConnect getHttpConnect() {
        return this.httpConnect;
    }
    
	public String getEncoding() {
		return this.httpConnect.request.getEncoding();
	}
	
    public boolean isBinaryQuery() {
		return this.httpConnect.request.isBinaryQuery();
	}
    
    public boolean isMultipart(){
        return this.httpConnect.request.isMultipart();
    }
	
	public byte[] getBinaryQuery() {
		return this.httpConnect.request.getBinaryQuery();
	}

	public String getParam(String name){
        return this.httpConnect.request.getParam(name);
    }

    /**
     * Matching ignores case, so "YES" gives true; a missing parameter is null and falls through to
     * the exception below.
     */
    public boolean getBooleanParam(String paramName) {
        String paramVal = getParam(paramName);

        if ("true".equalsIgnoreCase(paramVal)
                || "on".equalsIgnoreCase(paramVal)
                || "yes".equalsIgnoreCase(paramVal)) {
            return true;
        }

        if ("false".equalsIgnoreCase(paramVal)
                || "off".equalsIgnoreCase(paramVal)
                || "no".equalsIgnoreCase(paramVal)) {
            return false;
        }

        // Thrown for null and for any other text, e.g. "1"; it is unchecked, so callers must catch
        // it themselves.
        throw new NumberFormatException("Parameter " + paramName + " value '" + paramVal + "' is not boolean");
    }

    /**
     * Get the value of a form field from a multipart POST query decoded as UTF-8.
     */
		public String getQuery(String qName) {
			// Stays null when the body is absent, when no part has the field's name, or when
			// decoding fails.
			String data = null;
			try {
				byte[] blob = this.httpConnect.request.getBinaryQuery();
				if (blob == null) return null;
				String pattern = new String(blob, "utf-8");
				Collection<String> list = new LinkedList<String>();
				// Slicing query string to list of lines
				int pos;
				// Splits on CRLF, and text after the last CRLF is dropped, e.g. "a\r\nb\r\nc"
				// yields [a, b].
				while ((pos = pattern.indexOf("\r\n")) != -1) {
					list.add(pattern.substring(0, pos));
					pattern = pattern.substring(pos + 2);
				}
				// Final - pattern - for search qName in list
				pattern = "Content-Disposition: form-data; name=\"" + qName + "\"";
				// Search the first qName header; its value is two lines below it
				Iterator<String> itr = list.iterator();
				while (itr.hasNext()) {
					// Uses contains, so a header line carrying more after the quoted name, such as
					// a filename attribute, still matches.
					if (!itr.next().contains(pattern)) continue;
					// Skips the one line after the header, the blank separator of a plain field,
					// and takes the next line as the value; a multi-line value yields only its
					// first line.
					itr.next();
					data = itr.next();
					break;
				}
			} catch (UnsupportedEncodingException e) {}
			return data;
		}

    public String getHtmlParam() {
        return getParam("html");
    }

    /**
     * Get the value of the query parameter "xml"
     *
     * @return The value of the parameter
     */
    public String getXmlParam() {
        return getParam("xml");
    }

    public String getGifParam() {
        return getParam("gif");
    }

    public String getPngParam() {
        return getParam("png");
    }

    public String getScriptParam() {
        return getParam("script");
    }

    public String getStyleParam() {
        return getParam("style");
    }

    public String getShockwaveParam() {
        return getParam("swf");
    }

    /**
     * Get the value of call-back
     * @return Name of the function that should process response message
     */
    public String getCallbackParam() {
        return getParam("callback");
    }

    public String getOutputParam() {
        String param = getParam("output");
        if (param == null) {
            String res = getUrlResource();
            // The extension is everything after the first dot in the last path segment, e.g.
            // "/x/list.json" gives "json" and "/x/a.tar.gz" gives "tar.gz"; "/a.b/c" has no match,
            // so the result stays null.
            Matcher matcher = EXTENSION_PATTERN.matcher(res);
            if (matcher.find()) {
                String outputType = res.substring(matcher.start() + 1);
                param = outputType;
            }
        }
        return param;
    }

    /**
     * Unlike isJsonOutput, this also honours an output=xml parameter, but not an .xml resource
     * extension.
     */
    public boolean isXmlOutput() {
        if (outputType != null && outputType.equals("xml")) return true;
        String paramOut = getParam("output");
        if (paramOut != null && paramOut.equals("xml")) return true;
        return false;
    }

    public void setOutputType(String outputType) {this.outputType = outputType;}

    public boolean isJsonOutput() {
        if (outputType != null && outputType.equals("json")) return true;
        return false;
    }

    public int getSessionID()
    {
        return this.httpConnect.getSessionID();
    }

    public int getSourceUID()
    {
        return this.httpConnect.getSourceUID();
    }

    public int getDestinationUID()
    {
        return this.httpConnect.getDestinationUID();
    }
    
    public boolean isInternetExplorer() {
    	return isInternetExplorer(httpConnect);
    }
    
    public boolean isInternetExplorer7()
    {
    	String userAgent = getHeader(this.httpConnect, "User-Agent");
    	if (userAgent.indexOf("MSIE 7") != -1) return true;
		return false;
    }
    /**
     * Maps a missing header to the empty string, so callers can use indexOf without a null check
     * and simply get false.
     */
    private static String getHeader(HTTPConnect conn, String name) {
    	String value = conn.request.getHeader(name);
    	return value != null ? value : "";
	}

    public static boolean isAcceptEncodingGzip(HTTPConnect conn) {
		String acceptEncoding = getHeader(conn, "Accept-Encoding");

		return acceptEncoding != null && acceptEncoding.indexOf("gzip") != -1;
	}

	public static boolean isInternetExplorer(HTTPConnect conn) {
		String userAgent = getHeader(conn, "User-Agent");
		// A substring match, so every MSIE version passes; isInternetExplorer6 and
		// isInternetExplorer7 narrow it to one major version.
		if (userAgent.indexOf("MSIE") != -1) {
			return true;
		}

		return false;
	}

	public static boolean isInternetExplorer6(HTTPConnect conn) {
		String userAgent = getHeader(conn, "User-Agent");
		if (userAgent.indexOf("MSIE 6") != -1) {
			return true;
		}

		return false;
	}

	public static boolean isOpera(HTTPConnect conn) {
		String userAgent = getHeader(conn, "User-Agent");

		return userAgent.indexOf("Opera") != -1;
	}

	/**
	 * A plain substring check, so any agent string that contains "Mozilla" passes.
	 */
	public static boolean isMozilla(HTTPConnect conn) {
		String userAgent = getHeader(conn, "User-Agent");
		return userAgent.indexOf("Mozilla") != -1;

	}

	public static boolean isSafari(HTTPConnect conn) {
		String userAgent = getHeader(conn, "User-Agent");
		return userAgent.indexOf("Safari") != -1;
	}
	
	/**
	 * @return the resource part of the requested URL
	 */
	public String getUrlResource() {
		return this.httpConnect.getResource();
	}

	/**
	 * Returns the text after the last slash, e.g. "/dir/report.pdf" gives "report.pdf" and "/dir/"
	 * gives ""; null only when there is no slash.
	 */
	public String getUrlResourceFileName() {
		String item = getUrlResource();
		int slashIdx = item.lastIndexOf('/');
		if (slashIdx != -1) {
			return item.substring(slashIdx + 1);
		}
		return null;
	}

	/**
	 * True only for a bare "/" request; a "/" request carrying any parameter is not the root.
	 */
	public boolean isRoot() {
		String res = getUrlResource();
		int paramCount = this.httpConnect.request.countParams();

		if (res.equals("/") && paramCount == 0) {
			return true;
		}

		return false;
	}

}
