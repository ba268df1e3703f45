package com.zalrelix.eim;

/**
 * A group of the contact list, as listeners see it. For a renamed group the new name differs from
 * the name; otherwise both are the same.
 */
public interface IGroup {

    /**
     * @return the name of the group.
     */
    String getName();

    /**
     * @return the name after a rename, else the name.
     */
    String getNewName();
}
