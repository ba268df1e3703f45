/*
 * Turns an EMAIL_GROUP_ORDER server event into a ServerEventEmailGroupOrder under event code 44,
 * holding the mid, the email account and the group order list.
 */
package qnext.client.internal.event.handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.event.ServerEventEmailGroupOrder;
import qnext.client.redirect.Redirect;

public class EmailGroupOrderHandler extends BaseEventHandler implements ServerEventHandler {

    public EmailGroupOrderHandler(Redirect redirect, Integer ownerId) {
        super(redirect, ownerId);
    }

    public boolean accepts(int type, String eventType) {
        if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("EMAIL_GROUP_ORDER"))) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
	public List handle(int type, String eventType, Map event) {
        Integer uid = getInteger(event, "uid");
        Integer mid = getInteger(event, "mid");
        String emailAccount = getString(event, "emailAccount");
        List groupOrder = new ArrayList();
        // orderList must be present, since it is iterated directly; its items are copied in order
        // into a new list, so the event does not share the map's list.
        List list = (List)event.get("orderList");
        for (Iterator i = list.iterator(); i.hasNext();) {
            groupOrder.add(i.next());
        }
        return createEventList(44, new ServerEventEmailGroupOrder(mid, emailAccount, groupOrder));
    }
}
