/*
 * Holds one account's profile as display strings, filled from a Contact record and from the
 * client's live network state. setFoundItem copies the contact fields and formats gender and date
 * of birth through the skin's string table, while refresh reruns only the network part and leaves
 * earlier contact fields unchanged. Either path recomputes the friend status, share lists,
 * connection names and proxy names. getCacheData serializes the last applied contact so it can be
 * reused.
 */
package qnext.client.properties;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BitStream;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import qnext.search.Contact;
import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;

/**
 * 
 * This class houses the profile data for a given user. It holds details
 * such as their contact information, share from, share with and other network details
 *
 */
public class PropertyData {
	private PropertyHost host;
	/**
	 * Account UID; a value of 0 makes toString report the data as empty.
	 */
	protected int acctUID;
	protected String username = "";
	protected String uid = "";
	protected String firstname = "";
	protected String middlename = "";
	protected String lastname = "";
	protected String email = "";
	protected String gender = "";
	protected String dob = "";
	protected String status = "";
	protected String address = "";
	protected String city = "";
	protected String state = "";
	protected String country = "";
	protected String zip = "";
	protected String home = "";
	protected String business = "";
	protected String cell = "";
	protected String fax = "";
	protected ArrayList shareFrom = new ArrayList();
	protected ArrayList shareWith = new ArrayList();
	/**
	 * After applyRecord these hold thread names, not PeerThread objects.
	 */
	protected Object[] connects = new Object[0];
	protected Object[] proxy = new Object[0];
	private Contact contact = null;
	protected PropertyData(PropertyHost host, int UID) {
		this.host = host;
		this.acctUID = UID;
	}
	@Override
	public String toString() {
		if(acctUID == 0) return "Property Data - Empty";
		else return "Property Data UID - " + acctUID;
	}
	private void applyRecord(Contact c) {
		Skin skin = host.getContext().skin;		
		if(c != null) {
			contact = c;
			username = c.getUsername();
			uid = "" + acctUID;
			firstname = c.getFirstName();
			middlename = c.getMiddleName();
			lastname = c.getLastName();
			email = c.getEmail();
			// Gender code "1" maps to the male entry, "2" to the female entry, any other value to
			// an empty string.
			gender = ((c.getGender().equals("1")) ? skin.findStringTableEntry("node.status.male") : 
				(c.getGender().equals("2")) ? skin.findStringTableEntry("node.status.female") : "");
			dob = "";
			if(c.getDob() != null && c.getDob().length() > 0) {
				int y = 0;
				int m = 0;
				int d = 0;
				try {
					// Reads fixed positions as in "1985-07-23": characters 0-3, 5-6 and 8-9. A
					// short or non-numeric value throws, leaving the parts not yet parsed at 0.
					y = Integer.parseInt(c.getDob().substring(0, 4));
					m = Integer.parseInt(c.getDob().substring(5, 7));
					d = Integer.parseInt(c.getDob().substring(8, 10));
				} catch(Exception e) {
					
				}
				//Validate that the date is within sane parameters
				y = Math.min(Math.max(1900, y), Calendar.getInstance().get(Calendar.YEAR));
				// Zeros from a failed parse clamp to the lowest allowed value, so an unparseable
				// date shows as January 1, 1900.
				m = Math.min(Math.max(1, m), 12);
				d = Math.min(Math.max(1, d), 31);
				Calendar setDate = Calendar.getInstance();
				// Lenient mode rolls an impossible day forward, so "1985-02-31" becomes March 3,
				// 1985 instead of throwing.
				setDate.setLenient(true);
				setDate.set(y, m-1, d);
				// Formatted in the default locale's long date style.
				dob = DateFormat.getDateInstance(DateFormat.LONG).format(setDate.getTime());
			}
			address = c.getAddress();
			city = c.getCity();
			state = c.getState();
			country = c.getCountry();
			zip = c.getZip();
			home = c.getHome();
			business = c.getBusiness();
			cell = c.getCell();
			fax = c.getFax();
		}
		//Set the status so the user has an indication if they are a friend or not
		status = skin.findStringTableEntry("node.status.none");
		ClientContext context = host.getContext();
		// A ban outranks friendship; with no ban and no node in the list the status stays "none".
		if(context.getNetwork().getPeerNodes().getBans().getBan(acctUID) != null) status = skin.findStringTableEntry("node.status.banned");
		else {
			PeerNode node = host.getContext().getNetwork().getPeerNodes().getNodeList().getNode(acctUID);
			if(node != null) {
				if(node.isKnownPeer()) status = skin.findStringTableEntry("node.status.friend");
				else status = skin.findStringTableEntry("node.status.visitor");
			}
		}
		//Find the node connections
		ArrayList list = context.getNetwork().getPeerNodes().getNodeList().getShareFrom(acctUID);
		// A null lookup keeps the previous list instead of clearing it.
		if(list != null) shareFrom = list;
		ArrayList with = context.getNetwork().getPeerNodes().getShareWith(acctUID);
		if(with != null) shareWith = with;
		//Find the name of the peer connects
		connects = context.getNetwork().getPeerNodes().getNodeList().getConnections(acctUID);
		if(connects == null) connects = new Object[0];
		// Each PeerThread in the returned array is overwritten in place by its name.
		for(int i=0; i<connects.length; i++) 
			connects[i] = ((PeerThread)connects[i]).getName();
		//Find the name of the peer that we are proxying for
		PeerNode proxyNode = host.getContext().getProxyRegistry().findProxy(acctUID);
		// Threads of the node found as this account's proxy; no proxy node gives an empty array.
		proxy = proxyNode == null ? null : proxyNode.threads.getThreadsArray();
		if(proxy == null) proxy = new Object[0];
		for(int i=0; i<proxy.length; i++)
			proxy[i] = ((PeerThread)proxy[i]).getName();
	}
	/**
	 * Recomputes status and network details only; contact fields remain from the last
	 * setFoundItem.
	 */
	protected void refresh() {
		applyRecord(null);
	}
	protected void setFoundItem(Contact c) {
		applyRecord(c);
	}
	/**
	 * Null until a contact has been applied, so a refresh-only record yields nothing to cache.
	 */
	protected byte[] getCacheData() {
		if(contact != null) return BitStream.objectToBytes(contact);
		else return null;
	}
}
