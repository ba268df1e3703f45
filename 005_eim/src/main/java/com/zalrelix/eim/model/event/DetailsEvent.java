package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.EIMDetailsUser;

/**
 * Details of the owner reported by the service. The operation says how they apply (1 replace
 * all, 2 update the given ones); the flag tells whether the details are set on the service.
 */
public final class DetailsEvent
    extends BaseEvent
{
    private final EIMDetailsUser details;
    private final int            operation;
    private final boolean        setFlag;

    public DetailsEvent (final EIMDetailsUser details,
                         final int            operation,
                         final boolean        setFlag)
    {
        if (null == details) throw new NullPointerException ("details");
        this.details   = details;
        this.operation = operation;
        this.setFlag   = setFlag;
    }

    public EIMDetailsUser getDetails ()
    {
        return this.details;
    }

    public int getOperation ()
    {
        return this.operation;
    }

    public boolean isSetFlag ()
    {
        return this.setFlag;
    }

    @Override
    public String toString ()
    {
        return "-> OwnerDetails: operation=" + this.operation +
               ", set=" + this.setFlag +
               ", details=" + this.details;
    }
}
