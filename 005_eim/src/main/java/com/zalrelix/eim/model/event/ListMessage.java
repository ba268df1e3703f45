/*
 * Command carrying a whole address book model with an operation code. Only OPERATION_ADD (1) is
 * accepted, and the model must be non-null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.AddressBookModel;

public class ListMessage
    extends Command
{
    public static final int OPERATION_ADD = 1;

    private final int             operation;
    private final AddressBookModel listUser;

    public ListMessage (final int      operation,
                         final AddressBookModel listUser)
    {
        // Any other code, such as 0 or 2, throws before the model is checked.
        if (OPERATION_ADD != operation)
            throw new IllegalArgumentException ("Invalid operation: " + operation);

        if (null == listUser) throw new NullPointerException ("listUser");

        this.operation = operation;
        this.listUser  = listUser;
    }

    public int             getOperation ()
    {
        return this.operation;
    }

    public AddressBookModel getListUser  ()
    {
        return this.listUser;
    }

    @Override
    public String toString ()
    {
        // Prints only the operation, not the address book contents.
        return "-> List: operation=" + this.operation;
    }
}
