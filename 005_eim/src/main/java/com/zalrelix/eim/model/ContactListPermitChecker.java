/*
 * Decides whether a user may be granted one of four numbered permission types, based on the
 * owner's permit mode and contact lists. The type is validated first, then type 2 adds its own
 * precondition, and only if that passes does the permit mode decide. Any denial ends in an
 * EIMExceptionPermission carrying the type, the user and the mode.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionPermission;

final class ContactListPermitChecker implements ContactPermission {
    private final OwnerModel ownerModel;

    public ContactListPermitChecker(OwnerModel ownerModel) {
        this.ownerModel = ownerModel;
    }

    public void checkPermission(int permissionType, UidUser uidUser) throws EIMExceptionPermission {
        // Runs before the mode is read, so a type outside 0 to 3 fails with
        // IllegalArgumentException rather than a permission exception.
        checkPermissionMode(permissionType);

        PermitMode permitMode = ownerModel.getPermitMode();
        boolean permit = true;

        // permission type 2 also requires the user to be in the main list and online
        if ( permissionType == 2 ) {
            try {
                permit =
                    ownerModel.isUserInGroup(uidUser, ContactListType.MAIN_TYPE) &&
                    ownerModel.getUserState(uidUser).isOnline();

            } catch ( EIMExceptionContainer ex ) {
                // A storage failure while checking list membership or state counts as a denial
                // instead of reaching the caller.
                permit = false;
            }
        }

        if ( permit ) {
            // Example: type 2 for an online main-list user under DenySome is refused only if that
            // user is also in the deny list.
            switch ( permitMode ) {
                case PermitAll:
                    permit = true;
                    break;

                case DenyAll:
                    permit = false;
                    break;

                case DenySome:
                    permit = !ownerModel.isUserInGroup(uidUser, ContactListType.DENY_TYPE);
                    break;

                case PermitSome:
                    permit = ownerModel.isUserInGroup(uidUser, ContactListType.PERMIT_TYPE);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid contact list permit mode : " + permitMode);
            }
        }

        if ( !permit ) {
            throw new EIMExceptionPermission(permissionType, uidUser, permitMode);
        }
    }

    private static void checkPermissionMode(int permissionType) {
        switch ( permissionType ) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;

            default:
                throw new IllegalArgumentException("Illegal permission : " + permissionType);
        }
    }
}
