package com.zalrelix.service.resource;

/**
 * A node of a service's resource tree. A leaf has no children (null) and carries the resource.
 */
public interface INode {

    String getName() throws ResourceException;

    /** the identifier by which IService.findNode finds this node again */
    String getUniqueIdentifier();

    INode getParent() throws ResourceException;

    INode[] getChildren() throws ResourceException;

    /** the children from startIndex up to, not including, endIndex */
    INode[] getChildren(int startIndex, int endIndex) throws ResourceException;

    INode getChild(int index) throws ResourceException;

    int getChildCount() throws ResourceException;

    IResource getResource() throws ResourceException;

    /** opens the data of this node in the first of the requested forms that it can give */
    IDataSession getDataSession(DataRequest[] dataRequests) throws ResourceException;
}
