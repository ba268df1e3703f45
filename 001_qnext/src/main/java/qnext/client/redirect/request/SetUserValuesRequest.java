/*
 * Sends parallel lists of keys, values and versions as a JSON body to the set-user-values path.
 * The constructor adds uid, sid and pid as parameters and fills in default versions. The body
 * itself is built later, in getRequestType, which checks that the three lists have matching sizes,
 * encodes them with DetailsEncoder and strips U+FFFD characters before passing the text to
 * setBodyText.
 */
package qnext.client.redirect.request;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.DetailsEncoder;

public class SetUserValuesRequest extends JsonRequest implements Executable{
	/**
	 * Lists matched by index: entry i of keys pairs with entry i of values and versions.
	 */
	List keys=null;
	List values=null;
	List versions=null;

	public SetUserValuesRequest(Redirect redirect, RedirectSession session, URL server, Integer uid, Integer sid, Integer pid, List keys, List values, List versions){
		super(redirect,session,server,"/json/red_set_user_values");
		if(uid != null){
			super.addParamIfPresent("uid",uid.toString());
		}
		if(sid != null){
			super.addParamIfPresent("sid",sid.toString());
		}
		if(pid != null){
			super.addParamIfPresent("pid",pid.toString());
		}
		// Example: three keys and no versions give versions [0, 0, 0]; with keys also null, the
		// list stays empty.
		if(versions == null){
			versions=new ArrayList();
			if(keys!=null){
				for(int x=0;x<keys.size();x++){
					versions.add(new Integer(0));
				}
			}
		}
		this.keys=keys;
		this.values=values;
		this.versions=versions;
	}
	
	protected void writeToFile(String fileName, String contents) {
		try {
			byte[]data;
			data=contents.getBytes("utf8");
			java.io.FileOutputStream fos=new java.io.FileOutputStream(fileName);
			fos.write(data);
			fos.close();
		} catch(Exception ex) {
			
		}
	}
	
	@Override
	protected int getRequestType() {
		// Each check returns -2032 and sets no body. Example: three keys with two values gives
		// -2032.
		if(keys == null || values == null)
			return -2032;
		
		if(!(keys.size() == values.size()))
			return -2032;
		
		if(!(versions.size() == keys.size()))
			return -2032;
		
		// The encoded map holds the three lists under the names keys, values and versions.
		HashMap data=new HashMap();
		data.put("keys",keys);
		data.put("values",values);
		data.put("versions",versions);
		
		DetailsEncoder encoder=new DetailsEncoder();
		String json=encoder.encode(data);
		// UTF-8 bytes of the replacement character U+FFFD
		byte[] xx={-17,-65,-67};

		try{
			json=json.replace(new String(xx,"utf-8"),"");
		} catch(UnsupportedEncodingException e){
		}
		// The request type is whatever setBodyText returns for the cleaned JSON.
		return super.setBodyText(json);
	}
	
	@Override
	protected ServerResponse parseResponse(java.util.Map intermediate) throws Exception {
		ServerResponse response = new ServerResponse();            
		response.setErrorCode(1);
		response.setServerData(true);
		return response;
	}	
}
