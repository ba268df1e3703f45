package com.zalrelix.eim.service.oscar.protocol.base;

/**
 * The meaning of a SNAC, known by its family and subtype.
 */
public interface SnacBody {
    int getFamily();

    int getSubtype();
}
