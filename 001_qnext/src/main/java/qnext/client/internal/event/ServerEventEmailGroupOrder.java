/*
 * Immutable holder of a mid, an email account name and a raw List order. The list reference is
 * stored and returned as given, with no copy, so later changes the caller makes to the list show
 * up here.
 */
package qnext.client.internal.event;

import java.util.List;

/**
 * Event of contact groups order of an email account.
 */
public class ServerEventEmailGroupOrder {
    private Integer mid;
    private String emailAccount;
    private List orderList;

    public ServerEventEmailGroupOrder(Integer mid, String emailAccount, List orderList) {
        this.mid = mid;
        this.orderList = orderList;
        this.emailAccount = emailAccount;
    }

    public String getEmailAccount() {
        return emailAccount;
    }

    public Integer getMid() {
        return mid;
    }

    public List getOrderList() {
        return orderList;
    }

    @Override
    public String toString() {
        // orderList is printed with the List's own toString, or as null.
        return "ServerEventEmailGroupOrder{" +
                "mid=" + mid +
                ", emailAccount='" + emailAccount + '\'' +
                ", orderList=" + orderList +
                '}';
    }
}
