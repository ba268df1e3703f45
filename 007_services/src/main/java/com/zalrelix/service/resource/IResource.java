package com.zalrelix.service.resource;

import java.util.Map;

/**
 * What a node holds: the mime types it can be had in, the properties of each, and its size in
 * bytes.
 */
public interface IResource {

    String[] getMimeTypes() throws ResourceException;

    Map getProperties(String mimeType) throws ResourceException;

    long getSize();
}
