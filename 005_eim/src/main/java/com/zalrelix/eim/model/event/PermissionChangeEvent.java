package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.PermitMode;

/**
 * Notice of the owner's privacy permit mode as the service holds it.
 */
public final class PermissionChangeEvent
    extends Command
{
    private final PermitMode permitMode;

    public PermissionChangeEvent (final PermitMode permitMode)
    {
        if (null == permitMode)
            throw new NullPointerException ("permitMode");
        this.permitMode = permitMode;
    }

    public PermitMode getPermitMode ()
    {
        return this.permitMode;
    }

    @Override
    public String toString ()
    {
        return "-> PermitMode: " + this.permitMode;
    }
}
