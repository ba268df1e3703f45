/*
 * Empty abstract root of all contact list events, the type a listener receives.
 */
package com.zalrelix.eim.contactlist;

public abstract class EIMEventContactList {
}
