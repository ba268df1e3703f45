package qnext.client.redirect.request;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import qnext.errors.ErrorMessages;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.event.ServerEventShutdownAction;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.JsonParser;

/**
 * Base class for requests whose Http response body
 * is Json text, which is parsed and handed to
 * parseResponse(Map) or parseErrorResponse(Map).
 */
public class JsonRequest extends HttpRequest{
	/**
	 * Passed to JsonParser for every response. RemoveAccountRequest turns it off.
	 */
	boolean strictMode=true;
	/**
	 * When true, error codes -2010 and -2011 are still logged and returned, but no shutdown event
	 * is sent.
	 */
	boolean suppressShutdown=false;
	
	public JsonRequest(Redirect redirect,RedirectSession session,URL server,String path){
		super(redirect,session,server,path);
		LogFactory.getLogger(LogCategory.REDIRECT).log(Level.INFO,"creating JSON request for " + path);
	}
	
	public boolean getStrictMode() {
		return strictMode;
	}
	
	public void setStrictMode(boolean strictMode) {
		this.strictMode=strictMode;
	}

	/**
	 * Base class implementation always returns null. 
	 * Subclasses parse the intermediate data structure,
	 * returning a ServerResponse with the result.
	 * @param intermediate an input intermediate structure, the result
     * of the Json parse of the Http response body.
	 * @return ServerResponse return relevant application data 
	 */
	protected ServerResponse parseResponse(Map intermediate) throws Exception {
		return null;
	}

	/**
     * Parse the error response.
     * Return a ServerResponse with the error code set.
     * Handle the special case of error_code -2010 and -2011,
     * which shut down the client unless shutdown is suppressed.
	 * @param intermediate an input intermediate structure, the result
     * of the Json parse of the Http response body.
	 * @return ServerResponse return the error information
	 */
	protected ServerResponse parseErrorResponse(Map intermediate){
		try{
			// errorCode arrives as a Long, or as an Integer from the parse without longs (add and
			// remove account). Any other type throws and ends in the -1007 response below.
			Integer error_code=((Number) intermediate.get("errorCode")).intValue();
			String server_code=(String) intermediate.get("errorString");
			String error_string=null;
			// A failing message lookup is treated like an unknown code.
			try{
                error_string=ErrorMessages.getMessage(error_code);
			} catch(Throwable t2){
				error_string=null;
			}
			if(error_string==null){
                error_string="undefined error string";
			}
			LogFactory.getLogger(LogCategory.REDIRECT).log(Level.WARNING,"error requesting from " + super.path + ": " + error_code + " (" + error_string + "), server code " + server_code);
			// if the error code is -2011 or -2010, the client should shut down.
			if(error_code == -2011 || error_code == -2010) {
				if(!suppressShutdown) {
					LogFactory.getLogger(LogCategory.REDIRECT).log(Level.SEVERE,"shutting down client due to session_id/access_denied server exception");
					ServerEventShutdownAction action = new ServerEventShutdownAction(2);
					ServerEvent event = new ServerEvent(0,null,8,action);
					super.redirect.dispatchServerEvent(event);
				} else {
					boolean ok=true;
				}
			}
			ServerResponse response=new ServerResponse();
			response.setErrorCode(error_code);
			response.setErrorString(error_string);
			return response;
		} catch(Throwable t){
			ServerResponse response=new ServerResponse();
			response.setErrorCode(-1007);
            response.setErrorString(ErrorMessages.getMessage(-1007));
			return response;
		}
	}
	
	// remove control characters from the response text
    protected String stripControlChars(String response) {
        // Here only the logged copy is stripped. The parser still receives the text with its
        // control characters.
        return response.replaceAll("\\p{Cntrl}", "");
    }

	@Override
	protected ServerResponse parseResponse(byte[] response) throws Exception {
		String json_text = new String(response,"utf-8");
		logger.info("received json response for " + super.path + ": " + stripControlChars(json_text));
		
		if(json_text==null || json_text.equals("null")){
			// server returned no json or "null"
			return new ServerResponse(-3006);
		}
		// The top level must be a JSON object. An array or scalar makes the cast below throw out
		// of this method.
		Object result=new JsonParser(strictMode).parse(json_text);
		Map results=(Map) result;
		// Any non-null errorCode takes the error path, whatever else the reply holds.
		if(results.get("errorCode") != null){
			// error returned
			return parseErrorResponse(results);
		} else {
			// non-error returned
			return parseResponse(results);
		}
	}
	
	/**
	 * Convert a list to a string with separators.  The toString()
	 * method is used convert the parts of the list to strings.
	 * Optionally, these values can be encoded using the URLEncoder.encode
	 * method.
	 * @param values the list of objects forming the parts of the
	 * string to convert.
	 * @param separator an String to put between each object
	 * @param encode a boolean indicating whether each value part
	 * should be encoded using URLEncoder.encode()
	 * @return a String containing the parts of the list converted
	 * to strings by calling the toString() method and optionally
	 * encoded using the URLEncoder.encode method.
	 */
	public String joinValues(List values, String separator, boolean encode){
		if(values==null){
			return null;
		}
		// With values ["a b", "c"], separator "," and encode true, the result is "a+b,c".
		StringBuffer joined=new StringBuffer(128);
		boolean first=true;
		for(Iterator i=values.iterator();i.hasNext();){
			// Elements must be non-null; a null throws here, outside the try.
			String value=i.next().toString();
			try{
				if(encode){
					value=URLEncoder.encode(value,"utf8");
				}
				if(!first){
					joined.append(separator);
				}
				joined.append(value);
				// first is cleared only after an append, so a skipped value adds no separator.
				first=false;
			} catch(Exception ex){
				// not going to happen
			}
		}
		return joined.toString();
	}	
}
