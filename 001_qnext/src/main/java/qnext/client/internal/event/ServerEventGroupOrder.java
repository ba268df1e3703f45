/*
 * Immutable pairing of a mid with a raw List order; the list is kept by reference without copying,
 * so later edits the caller makes to it are visible through getOrderList.
 */
package qnext.client.internal.event;

import java.util.List;

/**
 * Event of contact list group order.
 */
public class ServerEventGroupOrder {
    private Integer mid;
    private List orderList;

    public ServerEventGroupOrder(Integer mid, List orderList) {
        this.mid = mid;
        this.orderList = orderList;
    }

    public Integer getMid() {
        return mid;
    }

    public List getOrderList() {
        return orderList;
    }

    @Override
    public String toString() {
        return "ServerEventGroupOrder{" +
                "mid=" + mid +
                ", orderList=" + orderList +
                '}';
    }
}
