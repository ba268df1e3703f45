package com.zalrelix.service.resource;

/**
 * A tree of resources that a service shares: its root node, and lookup of a node by its unique
 * identifier.
 */
public interface IService {

    INode getRoot();

    /** the node with the given unique identifier, or null */
    INode findNode(String uniqueIdentifier);

    void addSessionListener(ISessionListener listener);

    void removeSessionListener(ISessionListener listener);
}
