/*
 * Outgoing action that submits new owner details alongside the previous ones and an operation
 * code. Both details objects must be non-null, and the operation is validated by
 * EIMDetailsUser.validateOperation before any field is set. toString prints the new and old
 * details on separate lines.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.EIMDetailsUser;

public final class SetOwnerDetailsMessage
    extends Action
{
    private final EIMDetailsUser detailsNew;
    /**
     * Required non-null, like detailsNew.
     */
    private final EIMDetailsUser detailsOld;
    private final int              operation;

    public SetOwnerDetailsMessage (final EIMDetailsUser detailsNew,
                                   final EIMDetailsUser detailsOld,
                                   final int              operation)
    {
        if (null == detailsNew) throw new NullPointerException ("detailsNew");
        if (null == detailsOld) throw new NullPointerException ("detailsOld");
        EIMDetailsUser.validateOperation (operation);
        
        this.detailsNew = detailsNew;
        this.detailsOld = detailsOld;
        this.operation  = operation;
    }

    public final EIMDetailsUser getDetailsNew ()
    {
        return detailsNew;
    }

    public EIMDetailsUser getDetailsOld ()
    {
        return this.detailsOld;
    }

    public int getOperation ()
    {
        return this.operation;
    }

    @Override
    public String toString ()
    {
        return "<- SetOwnerDetails: operation=" + this.operation +
               ", new=\n" + this.detailsNew +
               "\nold=\n" + this.detailsOld;
    }
}
