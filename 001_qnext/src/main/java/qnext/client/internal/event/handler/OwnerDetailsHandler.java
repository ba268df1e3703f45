/*
 * Builds an owner-details event (39) from OWNER_DETAILS resource events (event 8192) when mid is
 * 0, starting from uid and display name and then copying values from the optional nested details
 * map onto ServerEventOwnerDetails; any other mid gives null.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.event.ServerEventOwnerDetails;
import qnext.client.redirect.Redirect;

public class OwnerDetailsHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public OwnerDetailsHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("OWNER_DETAILS")) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		Integer uid = getInteger(m, "uid");
		Integer mid = getInteger(m, "mid");
		String displayName = getString(m, "displayName");
		// The details entry must be a map or absent; any other type throws ClassCastException.
		Map omap = (Map) m.get("details");
		List al = null;
		// mid is unboxed for the comparison, so a missing mid throws NullPointerException.
		if (mid == 0) {
			ServerEventOwnerDetails details = new ServerEventOwnerDetails(mid,
					uid, displayName);

			// With no details map only the constructor's fields are set; otherwise each setter
			// gets getString's value, which is null for an absent key and throws
			// ClassCastException for a non-string one.
			if (omap != null) {
				details.setAvatarHash(getString(omap, "StrPhoneWork"));
				details.setName(getString(omap, "StrZipHome"));
				details.setStatusMessage(getString(omap, "StrPhoneHome"));
				details.setGroup(getString(omap, "StrNameFirst"));
				details.setEmail(getString(omap, "StrEmail"));
				details.setClientType(getString(omap, "StrNameLast"));
				details.setEmailAccount(getString(omap, "StrBirthday"));
				details.setMsg(getString(omap, "StrAddressHome"));
				details.setNewName(getString(omap, "StrNameMiddle"));
				details.setAccountId(getString(omap, "StrStateHome"));
				details.setOwnerName(getString(omap, "StrGender"));
				details.setLastSeen(getString(omap, "StrEmail"));
				details.setType(getString(omap, "StrPhoneFax"));
				details.setEim(getString(omap, "StrPhoneMobile"));
				details.setSessionId(getString(omap, "StrCityHome"));
			}

			al = super.createEventList(39, details);
		}

		return al;
	}
}
