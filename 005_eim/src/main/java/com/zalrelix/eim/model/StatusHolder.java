/*
 * Declares a holder with an active flag and status messages that can be replaced whole or at a
 * given index, plus two flag constants.
 */
package com.zalrelix.eim.model;

public interface StatusHolder {
        final static int FLAG_NONE = 0x00000000;
        final static int FLAG_SET = 0x00000001;

        public StatusMessage updateMessage(
                StatusMessage newStatusMessage);
        
        public boolean isActive();
        public boolean setActive(boolean activeState);
        public StatusMessage setMessageAt(int statusIdx, StatusMessage statusMessage);

}
