/*
 * Identifiable object that also supplies a password and application identifier.
 */
package com.zalrelix.eim.model;

public interface IEIMPropertiesIdent extends IEIMIdentify {
	String getPassword();
	String getApplicationIdentify();
}
