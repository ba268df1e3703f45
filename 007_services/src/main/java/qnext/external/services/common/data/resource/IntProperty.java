/*
 * Property subtype that parses its text as a decimal int and rejects values outside a fixed
 * inclusive range given at construction.
 */
package qnext.external.services.common.data.resource;

import com.zalrelix.service.resource.ResourceException;

public final class IntProperty extends Property {
    private final int maxValue;
    private final int minValue;

    public IntProperty(String name, int minValue, int maxValue) {
        super(name);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Bounds are inclusive: with min 0 and max 10, both 0 and 10 pass, -1 fails as too low and 11
     * as too high.
     */
    protected void validate(Integer value) throws ResourceException {
        if (value.intValue() < this.minValue) {
            throw new ServiceException("Too low value: " + value + " for prop: " + this);
        } else if (value.intValue() > this.maxValue) {
            throw new ServiceException("Too high value: " + value + " for prop: " + this);
        }
    }

    @Override // qnext.external.services.common.data.resource.Property
    protected Integer parse(String text) throws ResourceException {
        try {
            return Integer.valueOf(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            // Non-numeric text, or a number outside the int range such as 12a or 99999999999,
            // becomes a ServiceException without the parse error attached as cause.
            throw new ServiceException("Cannot parse int value " + text + " for prop " + this);
        }
    }

    @Override // qnext.external.services.common.data.resource.Property
    protected void validateObject(Object value) throws ResourceException {
        validate((Integer) value);
    }
}
