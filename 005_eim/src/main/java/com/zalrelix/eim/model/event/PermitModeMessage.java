/*
 * Operation carrying a required permit mode setting. The constructor rejects null, and toString
 * prints the mode after "<- PermitMode: ".
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.PermitMode;

public final class PermitModeMessage
    extends Operation
{
    private final PermitMode permitMode;

    public PermitModeMessage (final PermitMode permitMode)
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
        return "<- PermitMode: " + this.permitMode;
    }
}
