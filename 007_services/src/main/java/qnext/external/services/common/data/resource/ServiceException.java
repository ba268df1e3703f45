/*
 * Subclasses ResourceException, so handlers of resource errors also catch these, built from a
 * message alone or with a cause.
 */
package qnext.external.services.common.data.resource;

import com.zalrelix.service.resource.ResourceException;

/**
 * A service cannot answer a resource request.
 */
public class ServiceException extends ResourceException {
    public ServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that led to this one as its cause.
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
