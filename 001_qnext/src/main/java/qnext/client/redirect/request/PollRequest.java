package qnext.client.redirect.request;

import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.event.handler.ServerEventDispatcher;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

/**
 * PollRequest polls the server for pending events and dispatches them.
 */
public class PollRequest extends JsonRequest implements Executable {

	protected Logger pollLogger = LogFactory.getLogger(LogCategory.REDIRECT);

	private static final int BATCH_SIZE = 8;
	private Redirect pollRedirect;
	private URL serverUrl;
	private Integer oemId;
	private Integer uid;
	private Integer sid;
	private Integer pid;
	private Object pendingEvent;

	/**
	 * Constructor
	 * 
	 * @param redirect		redirect that receives the dispatched events
	 * @param con			session used to send the request
	 * @param url			server URL to contact
	 * @param oemId			OEM id
	 * @param uid			user id
	 * @param sid			session id
	 * @param pid			pc id
	 * @param usid			usid parameter, sent if present
	 */
	public PollRequest(Redirect redirect, RedirectSession con, URL url, Integer oemId, Integer uid, Integer sid, Integer pid, Integer usid){
		super(redirect, con, url, "/bniopoll");

		// Save parameters
		
		this.pollRedirect = redirect;
		
		this.serverUrl = url;
		this.oemId = oemId;
		this.uid = uid;
		this.sid = sid;
		this.pid = pid;
		

		if(oemId != null)
			this.addParamIfPresent("oemid", oemId.toString());
		if(uid != null)
			this.addParamIfPresent("uid", uid.toString());
		if(sid != null)
			this.addParamIfPresent("sid", sid.toString());
		if(pid != null)
			this.addParamIfPresent("pid", pid.toString());
		if(usid != null)
			this.addParamIfPresent("usid", usid.toString());
		
		// Every poll sends batchsize 8.
		this.addParamIfPresent("batchsize", new Integer(BATCH_SIZE).toString());
		

		this.pollRedirect = redirect;
	}
	
	/**
	 * Dispatches the event to the redirect and returns the first resulting
	 * server event, or null if there is none.
	 * 
	 * @param eventType
	 * @param eventObj
	 */
	protected ServerEvent parseEvent(Integer eventType, Map eventObj){
		// Event type 0 is never dispatched. The comparison unboxes eventType, so a null type would
		// throw NullPointerException.
		if(eventType == 0){
			return null;
		}
		
		//dispatch the message using the messageType	
		List listeners = ServerEventDispatcher.getInstance().dispatch(eventType, eventObj);
		if(listeners == null){
			return null;
		}
		
		Iterator i = listeners.iterator();
		while(i.hasNext()){
			ServerEvent sEvent = (ServerEvent)i.next();
			pollLogger.info("deliverying server event: " + sEvent.toString());
			this.pollRedirect.dispatchServerEvent(sEvent);
		}

		if(listeners.size() > 0){
			return (ServerEvent)listeners.get(0);
		}

		return null;
	}

	
	/**
	 * Overrides base class's method to parse the poll response. The return value will be a 
	 * ServerEvent corresponding to the message just dispatched, or null if no message.
	 */
	@Override
	protected ServerResponse parseResponse(Map responseMap) throws Exception {
		// Return value
		ServerResponse sResponse = new ServerResponse();
		ServerEvent sEvent = null;
		//dispatch the response message
		List messageList = (List)responseMap.get("messageList");
		// Two reply shapes are accepted: a single eventType and messageObject pair, or a
		// messageList of such pairs.
		if(messageList == null){
			// JSON integers arrive as Long and are narrowed to int here.
			Long eventTypeValue = (Long)responseMap.get("eventType");
			if(eventTypeValue == null){
				// send back an error
				this.pollLogger.warning("null event type parsing server event response");
				sResponse.setErrorCode(-1003);
				sResponse.setServerData(null);
				return sResponse;
			}
			Integer eventType = eventTypeValue.intValue();

			// get the message
			Map message = (Map)responseMap.get("messageObject");
			if(message == null){
				// send back an error
				this.pollLogger.warning("null event message parsing server event response");
				sResponse.setErrorCode(-1003);
				sResponse.setServerData(null);
				return sResponse;
			}
			sEvent = parseEvent(eventType, message);
		}else{
			// On a bad item the whole reply becomes -1003 with no data, yet events from earlier
			// items have already been delivered.
			for(int i = 0; i < messageList.size(); i++){
				Map eventItem = (Map)messageList.get(i);

				Long eventTypeValue = (Long)eventItem.get("eventType");
				if(eventTypeValue == null){
					// send back an error
					this.pollLogger.warning("null event type parsing server event response");
					sResponse.setErrorCode(-1003);
					sResponse.setServerData(null);
					return sResponse;
				}
				Integer eventType = eventTypeValue.intValue();

				// get the message
				Map message = (Map)eventItem.get("messageObject");
				if(message == null){
					// send back an error
					this.pollLogger.warning("null event message parsing server event response");
					sResponse.setErrorCode(-1003);
					sResponse.setServerData(null);
					return sResponse;
				}

				// sEvent is overwritten on each item, so the result comes from the last item only.
				// If that item yields no event, the result is null even when earlier items
				// produced events.
				sEvent = parseEvent(eventType, message);
				// CLOSE_CB returns at once, and items after it in the list are not dispatched.
				if(sEvent != null && sEvent.getName() != null &&
						sEvent.getName().equals("CLOSE_CB")){
					sResponse.setErrorCode(1);
					sResponse.setServerData(sEvent);
					return sResponse;
				}	
			}
		}

		// An empty messageList still succeeds, with code 1 and null data.
		sResponse.setErrorCode(1);
		sResponse.setServerData(sEvent);
		
		return sResponse;

	}
	
	
}
