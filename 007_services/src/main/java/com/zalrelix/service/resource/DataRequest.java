package com.zalrelix.service.resource;

import java.util.Map;

/**
 * Asks a node for its data in a mime type, with properties for that type (such as a size).
 */
public class DataRequest {

    private final String preferredType;
    private final Map properties;

    public DataRequest(String preferredType, Map properties) {
        this.preferredType = preferredType;
        this.properties = properties;
    }

    public String getPreferredType() {
        return preferredType;
    }

    public Map getProperties() {
        return properties;
    }

    public String toString() {
        return "DataRequest{" + preferredType + ", " + properties + "}";
    }
}
