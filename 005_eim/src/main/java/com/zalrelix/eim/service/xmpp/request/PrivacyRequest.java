/*
 * Describes one privacy list operation as an auth stage: an integer list type from the constants
 * below plus an optional list name. The list items, user and message are filled in later through
 * setters and stay null until then.
 */
package com.zalrelix.eim.service.xmpp.request;

import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.event.UserMessage;
import com.zalrelix.eim.service.xmpp.lib.packet.PrivacyItem;

import java.util.List;

public class PrivacyRequest implements AuthStage {

    public static final int LIST_NONE = 0;
    public static final int LIST_BIT_0 = 1;
    public static final int LIST_BIT_1 = 2;
    public static final int LIST_BIT_2 = 4;
    public static final int LIST_BIT_3 = 8;
    public static final int LIST_BIT_4 = 16;
    public static final int LIST_BIT_5 = 32;
    public static final int LIST_BIT_6 = 64;
    public static final int LIST_BIT_7 = 128;
    public static final int LIST_BIT_8 = 256;
    public static final int LIST_BIT_9 = 512;
    public static final int LIST_BIT_10 = 1024;
    public static final int LIST_BIT_11 = 2048;
    public static final int LIST_BIT_12 = 4096;
    public static final int LIST_BIT_13 = 8192;
    public static final int LIST_BIT_14 = 16384;
    private String listName;
    private List<PrivacyItem> items;
    private EIMUser user;
    private UserMessage privacy;
    private int listType;

    public PrivacyRequest(int listType, String listName) {
        // A name is required only for types exactly equal to 8, 64, 256, 1024 or 2048; the test is
        // equality, so a combined value such as 8 | 1 = 9 passes with a null name, and every other
        // type accepts null.
        if (listName == null && (listType == LIST_BIT_3 || listType == LIST_BIT_6 || listType == LIST_BIT_8 || listType == LIST_BIT_10 || listType == LIST_BIT_11))
            throw new IllegalArgumentException("Cannot request list without a name");
        this.listType = listType;
        this.listName = listName;
    }

    public int getType() {
        return listType;
    }

    public String getListName() {
        return listName;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through getItems.
     */
    public void setItems(List<PrivacyItem> list) {
        items = list;
    }

    public List<PrivacyItem> getItems() {
        return items;
    }

    public void setUser(EIMUser user) {
        this.user = user;
    }

    public EIMUser getUser() {
        return user;
    }

    public void setPrivacy(UserMessage userMessage) {
        privacy = userMessage;
    }

    public UserMessage getPrivacy() {
        return privacy;
    }
}
