package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.lib.packet.PrivacyItem;

import java.util.List;

/**
 * A named privacy list with its privacy items, telling whether it is the active list
 * and whether it is the default list.
 */
public class PrivacyList {

    private boolean active;
    private boolean isDefault;
    private String name;
    private List<PrivacyItem> items;

    /**
     * Create a privacy list object.
     *
     * @param active true if the privacy list is active.
     * @param isDefault true if the privacy list is enabled by default.
     * @param name the name of the privacy list.
     * @param items the list of privacy items.
     */
    protected PrivacyList(boolean active, boolean isDefault, String name, List<PrivacyItem> items) {
        this.active = active;
        this.isDefault = isDefault;
        this.name = name;
        // The list is kept by reference, so later changes by the caller show through getItems().
        this.items = items;
    }

    /**
     * Returns true if this privacy list is the active list.
     *
     * @return true if this privacy list is the active list.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Returns true if this privacy list is the default list.
     *
     * @return true if this privacy list is the default list.
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Returns the list of privacy items. Each privacy item may allow or deny certain kind of
     * traffic.
     *
     * @return the list of privacy items.
     */
    public List<PrivacyItem> getItems() {
        // Returns the stored list itself; changes made by the caller alter this privacy list.
        return items;
    }

    /**
     * Returns the name of the privacy list.
     *
     * @return the name of the privacy list.
     */
    @Override
    public String toString() {
        // The name is exposed only here; it is null if the list was built with a null name.
        return name;
    }
}
