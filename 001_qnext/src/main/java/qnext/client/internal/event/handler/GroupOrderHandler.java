/*
 * Turns a GROUP_ORDER server event into a ServerEventGroupOrder under event code 34, carrying the
 * mid and the groups in the order the server listed them.
 */
package qnext.client.internal.event.handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.event.ServerEventGroupOrder;
import qnext.client.redirect.Redirect;

public class GroupOrderHandler extends BaseEventHandler implements ServerEventHandler {

  public GroupOrderHandler(Redirect redirect, Integer ownerId) {
    super(redirect, ownerId);
  }

  public boolean accepts(int type, String eventType) {
    if ((type == 8192) && (eventType != null) && (eventType.equalsIgnoreCase("GROUP_ORDER"))) {
      return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
public List handle(int type, String eventType, Map event) {
    Integer uid = getInteger(event, "uid");
    Integer mid = getInteger(event, "mid");
    List groupOrder = new ArrayList();
    // orderList must be present; its items are copied into a fresh list for the event, keeping
    // their order.
    List list = (List)event.get("orderList");
    for (Iterator i = list.iterator(); i.hasNext();) {
      groupOrder.add(i.next());
    }
    return createEventList(34, new ServerEventGroupOrder(mid, groupOrder));
  }
}
