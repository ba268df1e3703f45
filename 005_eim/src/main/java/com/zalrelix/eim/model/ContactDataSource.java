/*
 * Combines StatusHolder and MessageEncoder into one type and declares nothing of its own.
 */
package com.zalrelix.eim.model;

public interface ContactDataSource extends StatusHolder, MessageEncoder {
}
