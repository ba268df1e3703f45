/*
 * Builds a contact-details event (38) from CONTACT_DETAILS resource events (event 8192) when mid
 * is 0, setting the identity fields from the top-level map and then, if present, copying values
 * from the nested details map onto the ServerEventContactDetails; other mids yield null.
 */
package qnext.client.internal.event.handler;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.internal.event.ServerEventContactDetails;
import qnext.client.redirect.Redirect;

public class ContactDetailsHandler extends BaseEventHandler implements
		ServerEventHandler {

	protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);

	public ContactDetailsHandler(Redirect redirect, Integer ownerId) {
		super(redirect, ownerId);
	}

	public boolean accepts(int event, String resource) {
		if (event == 8192 && resource != null
				&& resource.equalsIgnoreCase("CONTACT_DETAILS")) {
			return true;
		}
		return false;
	}

	public List handle(int event, String resource, Map m) {
		Integer uid = getInteger(m, "uid");
		Integer mid = getInteger(m, "mid");
		String name = getString(m, "name");
		String displayName = getString(m, "displayName");
		// The nested details map is optional and is cast without a type check, so a non-map value
		// throws ClassCastException.
		Map omap = (Map) m.get("details");
		List al = null;
		// Unboxing mid throws NullPointerException if the key is absent.
		if (mid == 0) {
			ServerEventContactDetails details = new ServerEventContactDetails(
					mid, uid, name, displayName);

			// Each setter receives getString's result, so any key missing from the nested map is
			// passed on as null, and a non-string value throws ClassCastException.
			if (omap != null) {
				details.setAvatarHash(getString(omap, "StrPhoneWork"));
				details.setGroup(getString(omap, "StrZipHome"));
				details.setStatusMessage(getString(omap, "StrPhoneHome"));
				details.setTitle(getString(omap, "StrNameFirst"));
				details.setNickname(getString(omap, "StrCountryHome"));
				details.setEmail(getString(omap, "StrEmail"));
				details.setPhone(getString(omap, "StrPhoneMobile"));
				details.setPhotoUrl(getString(omap, "StrAddressHome"));
				details.setHomePhone(getString(omap, "StrPhoneHome"));
				details.setWorkPhone(getString(omap, "StrPhoneWork"));
				details.setAddress(getString(omap, "StrAddressHome"));
				details.setCity(getString(omap, "StrCityHome"));
				details.setCountry(getString(omap, "StrCountryHome"));
				details.setZip(getString(omap, "StrZipHome"));
				details.setNotes(getString(omap, "StrCityHome"));
			}

			al = super.createEventList(38, details);
		}

		return al;
	}
}
