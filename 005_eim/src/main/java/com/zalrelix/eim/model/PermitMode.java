/*
 * Maps each permit mode to a fixed integer code and back, and turns an unknown code into an
 * exception rather than a null result.
 */
package com.zalrelix.eim.model;

public enum PermitMode {

        /**
         * Permits all contacts.
         */
        PermitAll(0x01),
        /**
         * Permits some contacts.
         */
        PermitSome(0x02),
        /**
         * Denies all contacts.
         */
        DenyAll(0x00),
        /**
         * Denies some contacts.
         */
        DenySome(0x03);

        /**
         * Each constant gets its own code from 0 to 3, so the lookup below can match at most one
         * constant.
         */
        final private int permitValue;

        PermitMode(final int number) {
                permitValue = number;
        }

        public int getPermitValue() {
                return permitValue;
        }

        /**
         * Scans values() in order. For example, 0x02 returns PermitSome, while 7 matches nothing
         * and throws.
         */
        public final static PermitMode fromPermitValue(final int number)
                throws IllegalArgumentException {
                for (final PermitMode iter : PermitMode.values()) {
                        if (iter.getPermitValue() == number) {
                                return iter;
                        }
                }
                throw new IllegalArgumentException(
                        "Unknown permit mode: " + number);
        }

}
