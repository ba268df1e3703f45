/*
 * Declares one operation that reports a size for any message object.
 */
package com.zalrelix.comm.filter;

public interface MessageSizer
{
    int sizeOf(Object msg);
}
