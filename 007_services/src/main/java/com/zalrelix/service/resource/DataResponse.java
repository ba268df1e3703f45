package com.zalrelix.service.resource;

import java.util.Map;

/**
 * Tells what the data of a session is: its mime type and properties.
 */
public class DataResponse {

    private final String mimeType;
    private final Map properties;

    public DataResponse(String mimeType, Map properties) {
        this.mimeType = mimeType;
        this.properties = properties;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Map getProperties() {
        return properties;
    }

    public String toString() {
        return "DataResponse{" + mimeType + ", " + properties + "}";
    }
}
