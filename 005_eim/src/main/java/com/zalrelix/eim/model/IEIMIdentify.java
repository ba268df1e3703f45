package com.zalrelix.eim.model;

/**
 * Basic interface for identifying objects.
 */
public interface IEIMIdentify {
	
	/**
	 * Getter for name.
	 *  
	 * @return Human readable name of object.
	 */
	String getName();
}
