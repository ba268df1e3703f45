/*
 * Property subtype that parses its text case-insensitively into a Boolean, with validation that
 * puts no limit on the parsed value.
 */
package qnext.external.services.common.data.resource;

import com.zalrelix.service.resource.ResourceException;

public final class BooleanProperty extends Property {
    public BooleanProperty(String name) {
        super(name);
    }

    protected void validateBoolean(Boolean value) throws ResourceException {
    }

    @Override // qnext.external.services.common.data.resource.Property
    protected Boolean parse(String text) throws ResourceException {
        // Only the words true and false are accepted, in any letter case, so TRUE gives
        // Boolean.TRUE while yes or 1 throw a ServiceException.
        if (text.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (text.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        throw new ServiceException("Invalid boolean value " + text + " for prop " + this);
    }

    @Override // qnext.external.services.common.data.resource.Property
    protected void validateObject(Object value) throws ResourceException {
        validateBoolean((Boolean) value);
    }
}
