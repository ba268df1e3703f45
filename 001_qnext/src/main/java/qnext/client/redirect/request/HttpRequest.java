package qnext.client.redirect.request;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.comm.util.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import qnext.errors.ErrorMessages;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.connection.BodyType;
import qnext.client.redirect.connection.HttpSender;

/**
 * Base for redirect requests. Named params go into the URL query string. The request body or
 * content stream is posted through a sender taken from the session, and subclasses turn the reply
 * into a ServerResponse.
 */
public class HttpRequest implements IListenerTransfer {
	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);
	RedirectSession connection;
	
	/**
	 * The web service URL
	 */
	protected URL url = null;

	/**
	 * The parameters for the request
	 */
	protected Hashtable params = null;

	/**
	 * the parameters for the request that will work in a Form
	 * submission.
	 */
	protected List formParams = null;

	/**
	 * The POST body of the request, if applicable
	 */
	protected byte[] body = null;

	/**
	 * the portion of the path after the server URL
	 */
	protected String path;
	
	protected Redirect redirect;
	boolean skipRequest = false;
	
	protected String contentType = "application/octet-stream";

    
	/**
	 * Constructor
	 * 
	 * @param baseUrl
	 *            The base URL for the request
	 * @param path
	 *            The path component of the request URL
	 */
	public HttpRequest(Redirect redirect, RedirectSession connection, URL baseUrl, String path) {
		this.redirect = redirect;
		this.path = path;
		this.connection = connection;

		try {
			// If the URL cannot be built, url stays null and execute later fails in its general
			// catch with -3001.
			this.url = new URL(baseUrl + path);

			
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Create a hashtable for the parameters
		this.params = new Hashtable();

		// formParams never enter the query string; they reach the server only through postStream,
		// when openContentStream returns a stream.
		this.formParams = new ArrayList();
	}
	
	
	public void setContentType(String newValue) {
		contentType = newValue;
	}

	/**
	 * Adds name, value pair as a form parameter
	 * 
	 * @param name
	 *            The name of the parameter
	 * @param value
	 *            The value of the parameter
	 */
	public void addParam(String name, String value){
		// Unlike putParam, duplicate names are kept here, in insertion order.
		NameValuePair nvp = new NameValuePair(name, value);
		this.formParams.add(nvp);
	}
	
	
	/**
	 * Converts from Qnext terms for the RED_MSG_ID_STATE_GET
	 * to EIM terms
	 * 
	 * @param redState Qnext redirect state
	 * @return EIM 
	 */
	public static Integer toEimState(Boolean enabled, Integer redState){
		// these are the EIM specific constants
		int eimState;
	
		// translate the redirect state to an EIM state
		if(enabled){
			// When enabled is false the result is always 0, whatever redState holds. Neither
			// argument may be null, since unboxing would throw NullPointerException. An unlisted
			// redState falls back to EIM state 1.
			switch (redState){
			case 0: {
				eimState = 1;
				break;
			}
			case 1: {
				eimState = 2;
				break;
			}
			case 2: {
				eimState = 16;
				break;
			}
			case 3: {
				eimState = 14;
				break;
			}
			case 4: {
				eimState = 7;
				break;
			}
			case 5: {
				eimState = 4;
				break;
			}
			case 99: {
				eimState = 0;
				break;
			}
			default:{
				System.out.println("unknown eim state " + redState);
				eimState = 1;
			}
			}
		}else{
			eimState = 0;
		}
	
		return eimState;
	}

	
	/**
	 * Converts from a EIM terms for the RED_MSG_ID_STATE_GET
	 * request to Qnext terms
	 * 
	 * @param eimState EIM redirect state
	 * @return Qnext state
	 */
	public static int fromEimState(Integer eimState){
		// these are the Redirect state constants
		int redState; 
	
		// translate the EIM state to a redirect state
		switch (eimState){
		// Reverses toEimState for the listed values. An unlisted EIM state falls back to redirect
		// state 1, while toEimState's fallback of EIM 1 maps back to redirect state 0.
		case 0:{
			redState = 99;
			break;
		}
		case 1:{
			redState = 0;
			break;
		}
		case 2:{
			redState = 1;
			break;
		}
		case 16:{
			redState = 2;
			break;
		}
		case 14:{
			redState = 3;
			break;
		}
		case 7:{
			redState = 4;
			break;
		}
		case 4:{
			redState = 5;
			break;
		}
		default:{
			System.out.println("unknown eim state " + eimState);
			redState = 1;
		}
		}
	
		return redState;
	}

	public boolean isSkipRequest() {
		return skipRequest;
	}

	public void setSkipRequest(boolean skipRequest) {
		this.skipRequest = skipRequest;
	}

	
	/**
	 * Gets the body of the request
	 * 
	 * @return the body of the request
	 */
	public byte[] getBody(){
		return this.body;
	}

	/**
	 * Set the POST body for this request
	 * 
	 * @param bytes
	 *            The POST body of the request
	 */
	public void setBody(byte[] bytes){
		this.body = bytes;
	}
	
	public int setBodyText(String value){
		try{
			// Returns 1 on success and -3001 on any failure, including a null value.
			setBody(value.getBytes("utf8"));
			return 1;
		}catch(Throwable t){
			return -3001;
		}
	}

	/**
	 * Adds name, value pair as a URL parameter
	 * 
	 * @param name
	 *            The name of the parameter
	 * @param value
	 *            The value of the parameter
	 */
	protected void putParam(String name, String value, boolean urlEncode){
		try {
			if (urlEncode){
				// buildQueryString encodes every value again, so a value stored here reaches the
				// URL encoded twice: "a b" becomes "a+b", then "a%2Bb". getDecodedParam undoes
				// only the first encoding.
				String encValue = URLEncoder.encode(value, "utf8");
				this.params.put(name, encValue);
			}else{
				this.params.put(name, value);
				String storedValue = (String)this.params.get(name);
				int deb = 1;
			}
		} catch (Throwable t) {
			// A null value also lands here, because Hashtable and URLEncoder reject null. The
			// parameter is then dropped with only a warning. A repeated name replaces the earlier
			// value.
			this.logger.warning("exception url encoding" + t.getMessage());
		}

	}
	
	/**
	 * adds a parameter to the request if an object is present for the passed in param.
	 * 
	 * @param name name of the parameter
	 * @param value value of the parameter
	 */
	protected void addParamIfPresent(String name, String value){
		// Skipping null keeps the value out of the Hashtable, which would throw on it.
		if(value == null){
			return;
		}else{
			putParam(name, value, false);
		}
	}

	/**
	 * Get the parameter value
	 * 
	 * @param name
	 *            The name of the parameter
	 * @return The value of the parameter
	 */
	protected String getParam(String name, boolean urlDecode){
		try{
			// A missing name returns null when not decoding. When decoding, the decoder throws on
			// null, so the warning is logged and null is returned.
			String value = (String)this.params.get(name);
			if(!urlDecode){
				return value;
			}else{
				return URLDecoder.decode(value, "utf8");
			}
		} catch (Throwable t) {
			this.logger.warning("exception url decoding" + t.getMessage());
			return null;
		}
	}
	
	/**
	 * used to get a parameter from the param list AND decode it in one step.
	 * 
	 * @param name name of the parameter to decode
	 * @return decoded parameter
	 */
	protected String getDecodedParam(String name){
		return this.getParam(name, true);
	}

	/**
	 * Adds a Map parameter as a URL parameter.  
	 * 
	 *  Note: keys and values are URL encoded, entries are joined as "key,value"
	 *  and separated by ";". Entries with null values are skipped.
	 * 
	 * @param name
	 *            The name of the parameter
	 * @param mapData
	 *            The map data 
	 */
	protected void putMapParam(String name, HashMap mapData){
		
		// The inverted name stands as is: true here means no entry has been written yet. For
		// example {a=1, b="x y"} gives "a,1;b,x+y", in HashMap iteration order. buildQueryString
		// later encodes this again, so the URL carries "a%2C1%3Bb%2Cx%2By".
		StringBuilder buffer = new StringBuilder();
		boolean firstEntryDone = true;
		
		Iterator keys = mapData.keySet().iterator();
		
		while(keys.hasNext()){
			Object key = keys.next();
			Object value = mapData.get(key);
			
			if(value == null){ 
				continue;
			}
			
			try{
				String keyStr = URLEncoder.encode(key.toString(), "utf-8");
				String valStr = URLEncoder.encode(value.toString(), "utf-8");
				
				if(!firstEntryDone){
					buffer.append(";");
				}

				buffer.append(keyStr).append(",").append(valStr);
				firstEntryDone = false; 
			}catch(IOException e){
				continue;
			}			
		}
		putParam(name, buffer.toString(),false);
	}

	
	/**
	 * Builds the query string by combining the params
	 * 
	 * @return A String containing the query string
	 */
	protected String buildQueryString() throws IOException {
		// Parameter order follows Hashtable iteration, not insertion order. With no params the
		// result is "", so the bare URL is requested. For example {uid=5, sid=7} gives
		// "?sid=7&uid=5" or "?uid=5&sid=7".
		StringBuilder query = new StringBuilder(100);
		boolean firstDone = false;
		
		try{
			Iterator paramIter = this.params.keySet().iterator();
	
			while (paramIter.hasNext()) {
				String param = (String) paramIter.next();
	
				// Get the name and value
				String name = URLEncoder.encode(param, "utf-8");
				String value = URLEncoder.encode((String) this.params.get(param),"utf-8");
	
				// Append ? or & as necessary
				if (!firstDone)
					query.append("?");
				else
					query.append("&");
	
				// And append the name, =, and value
				query.append(name);
				query.append("=");
				query.append(value);
	
				firstDone = true;
			}
			
		}catch(Throwable t){
			// Any failure is rethrown as IOException, which execute reports as -1003.
			throw new IOException(t.getMessage());
		}
	
		// Return a String version of the query
		return query.toString();

	}

	/**
	 * Parses the server response. Override to provide custom parsing
	 * 
	 * @param responseData the raw binary response data from the server
	 * 
	 * @return The server response object
	 */
	protected ServerResponse parseResponse(byte[] responseData) throws Exception{
		// This default returns null, and execute then returns null to its caller even after a 200
		// reply.
		return null;
	}

	/**
	 * Override to indicate whether the request may be sent. Returns 1 if not
	 * overridden by the subclass.
	 * 
	 * @return 1 to send the request, otherwise the error code to report
	 */
	protected int getRequestType(){
		// Any value other than 1 is returned as the error code, with its message, before anything
		// is sent.
		return 1;
	}
	
	
	/**
	 * Opens a stream to the content to post to the server. Default implementation
	 * returns null, indicating no content stream to post directly.
	 * 
	 * @return a stream containing the content to be posted to the server, or null
	 * if no posted content (e.g. only form fields)
	 * 
	 * @throws IOException
	 */
	protected InputStream openContentStream() throws IOException{
		return null;
	}
	
	protected Long getContentLength(){
		return null;
	}
	
	/**
	 * Executes the request and returns the result. 
	 * 
	 * @return the server response
	 */
	public ServerResponse execute(){
		// Create response placeholder
		ServerResponse parsedResponse = new ServerResponse();
			
		// check for invalid request type
		int requestType = this.getRequestType();
		// The request-type check runs before the skip check, so a refused request is reported even
		// when it is also marked to skip.
		if(requestType != 1){
			parsedResponse.setErrorCode(requestType);
			parsedResponse.setErrorString(ErrorMessages.getMessage(requestType));
			return parsedResponse;
		}

		// Check for the skip request case
		if(this.skipRequest == true){
			// A skipped request succeeds with code 1 and no server data, without any network
			// traffic.
			parsedResponse.setErrorCode(1);
			return parsedResponse;
		}

		// Build query string
		String queryString = "";
		URL reqUrl = null;
		try {
			queryString = buildQueryString();
			reqUrl = null;
		} catch (IOException iE) {
			this.logger.warning("error building param string: " + iE.getMessage());
			iE.printStackTrace();
			parsedResponse.setErrorCode(-1003);
			parsedResponse.setErrorString(ErrorMessages
					.getMessage(-1003));
			return parsedResponse;
		}

		boolean reusable = false;

		try {
			
			String urlString = this.url.toString();
			
			if(urlString.indexOf("search") >= 0 ||
					urlString.indexOf("user_redirect") >= 0){
				reusable = true;
			}else{
				reusable = false;
			}
			
			byte[] encodedResult = null;
			
			// Append the query string to the request URL
			this.url = new URL(this.url + queryString);
			
			this.logger.info("http request: " + this.url.toString());

			IHttpResponseClient httpResponse = null;
			HttpSender sender = null;
			try{
				InputStream bodyInput = openContentStream();
				if (bodyInput == null){
					// If openContentStream throws, sender is still null when the finally block
					// passes it to release.
					sender = (HttpSender)connection.getSender();
					
					httpResponse = sender.post(this.url, body, BodyType.BINARY);
				}else{
					sender = (HttpSender)connection.getSender();
					Long contentLength = getContentLength();	
					httpResponse = sender.postStream(this.url, bodyInput, contentLength,
							BodyType.CUSTOM, this.formParams, this, null, this.contentType);
				}
				
			}finally{
				// Releasing in finally returns the sender to the session even when the post
				// throws.
				connection.release(sender);
			}
			
			// A null response, a status other than 200 and empty content all become IOExceptions
			// and are reported as -1006.
			if(httpResponse == null){
				throw new  IOException("null response from server");
			}

			if(httpResponse.getStatusCode() != 200){
				StringBuilder errBuf = new StringBuilder("http error ");
				String errMsg = httpResponse.getStatusMessage();
				int errCode = httpResponse.getStatusCode();
				errBuf.append(errCode).append(": ").append(errMsg);
				throw new  IOException(errBuf.toString());
			}

			IHttpContentInSimple contentIn = (IHttpContentInSimple)httpResponse.getContentIn();
			encodedResult = contentIn.getAsBytes();
			
			if(encodedResult == null){
				throw new  IOException("empty response from server");
			}
			
			LogFactory.getLogger(LogCategory.REDIRECT).log(Level.FINE, "received server response for " + path +
					": " + (encodedResult == null ? "null" : encodedResult.length) +
					" bytes");
			
			// Allow caller to parse response
			parsedResponse = this.parseResponse(encodedResult);
					
		} catch (java.io.IOException ioE) {
			this.logger.warning("IO exception communicating with server: " + ioE.getMessage());
			// A timeout is only logged separately; it still yields -1006.
			if(ioE instanceof java.net.SocketTimeoutException){
				this.logger.warning("was socket timeout exception!");
			}
			ioE.printStackTrace();
			parsedResponse.setErrorCode(-1006);
			// A missing message text falls back to a fixed string, so the error code is still
			// returned.
			try{
				parsedResponse.setErrorString(ErrorMessages.getMessage(-1006));
			}catch(Throwable t){
				this.logger.warning("missing error string for -1006");
				parsedResponse.setErrorString("communication error");
			}
		} catch (Throwable t) {
			// This catches everything else: a null url, a failed cast of the content, exceptions
			// from parseResponse. All are reported as -3001.
			this.logger.warning("general exception communicating with server: " + t.getMessage());
			t.printStackTrace();
			parsedResponse.setErrorCode(-3001);
			try{
				parsedResponse.setErrorString(ErrorMessages.getMessage(-3001));
			}catch(Throwable t1){
				this.logger.warning("missing error string for -3001");
				parsedResponse.setErrorString("general client exception");
			}
		} 
		
		return parsedResponse;
	}

	
	
	/**
	 * This default listener ignores progress and always returns false.
	 */
	public boolean transferProgress(EventTransferProgress progress) {
		return false;
	}

}
