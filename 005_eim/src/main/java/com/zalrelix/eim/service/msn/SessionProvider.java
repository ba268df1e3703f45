/*
 * Single-method contract that supplies an Availability through getSession.
 */
package com.zalrelix.eim.service.msn;

public interface SessionProvider
{
    Availability getSession();
}
