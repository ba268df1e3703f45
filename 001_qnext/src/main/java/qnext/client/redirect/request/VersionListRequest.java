/*
 * Asks /json/red_version_list for the server's JAR list, sending the OEM id, the local os.name and
 * an optional forceLogin flag. It flattens the JSON reply into one list of strings, four entries
 * per JAR.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

/**
 * Gets the list of JARs and their versions from the server.
 */
public class VersionListRequest extends JsonRequest implements Executable {

	public VersionListRequest(Redirect redirect, RedirectSession con, URL url, Integer oemId){
		super(redirect, con, url,"/json/red_version_list");

		// Only the exact, case-sensitive value "true" adds the flag; any other value or an unset
		// property sends nothing.
		String forceLogin = System.getProperty("qnext.server.forceLogin");
		if(forceLogin != null && forceLogin.equals("true")){
			this.addParamIfPresent("forceLogin", "true");
		}		
		
		
		if(oemId != null){
			this.addParamIfPresent("oemid", oemId.toString());
		}
		
		// If os.name is unset, the null value is skipped by addParamIfPresent.
		String osname = System.getProperty ("os.name");

		this.addParamIfPresent("osname", osname);
	}

	/**
	 * The JAR list comes JSON encoded. Each JAR adds its path, file size,
	 * version and update-only flag ("1" or "0") to the returned list.
	 */
	@Override
	protected ServerResponse parseResponse(Map response) throws Exception {
		// The flat list holds path, size, version and flag for each JAR in response order. For
		// example, a JAR with path "a.jar", fileSize 1200, version "3" and updateOnly true adds
		// "a.jar", "1200", "3", "1", so two JARs give eight entries.
		ArrayList strArray = new ArrayList();
		
		// A response without "jars" throws a NullPointerException at size().
		List jars = (List)response.get("jars");
		for(int i = 0; i < jars.size(); i++){
			java.util.Map map = (java.util.Map)jars.get(i);
			
			strArray.add((String)map.get("jarPath"));
			// fileSize must arrive as a Long and updateOnly as a non-null Boolean. Otherwise a
			// ClassCastException or NullPointerException leaves this method.
			strArray.add(((Long)map.get("fileSize")).toString());
			
			strArray.add((String)map.get("jarVersion"));
			strArray.add(((Boolean)map.get("updateOnly")).booleanValue() ? "1" : "0");
			
			this.logger.log(Level.INFO, "received JAR version " + (String)map.get("jarPath") +  ": " + (String)map.get("jarVersion"));

		}

		ServerResponse serverResponse = new ServerResponse();
		serverResponse.setErrorCode(1); 
		serverResponse.setServerData(strArray);
		return serverResponse;
	}
}
