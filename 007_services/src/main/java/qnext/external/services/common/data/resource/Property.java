package qnext.external.services.common.data.resource;

import com.zalrelix.service.resource.ResourceException;

import java.util.Map;

/**
 * A named, typed entry of an options map. Values are checked when set; a value given as text is
 * parsed and checked when read.
 */
public abstract class Property {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    protected abstract Object parse(String text) throws ResourceException;

    protected abstract void validateObject(Object value) throws ResourceException;

    public void set(Map options, Object value) throws ResourceException {
        validateObject(value);
        options.put(name, value);
    }

    /**
     * The value in options, or null when there is none.
     */
    public Object get(Map options) throws ResourceException {
        Object value = options.get(name);
        if (value instanceof String) {
            value = parse((String) value);
        }
        if (null != value) {
            validateObject(value);
        }
        return value;
    }

    public String toString() {
        return name;
    }
}
