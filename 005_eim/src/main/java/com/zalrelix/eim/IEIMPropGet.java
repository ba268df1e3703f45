package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Map;

/**
 * 获取客户端属性信息的接口
 */
public interface IEIMPropGet {

	/**
	 * Get specific property from Client(Contact)
	 * @param key is the name of the client's property need
	 * @return the value of this property
	 * @throws NullPointerException if key is null. 
	 */
	
	String getProperty( final String key) throws NullPointerException;
	
	/**
	 * Get all properties from the Client		
	 */

	Map<String, String> getProperties();

	/**
	 * Request the owner properties from the server.
	 * Note - no properties will be returned, only the request will be sent.
	 * @throws EIMExceptionNet
	 */

	void requestProperties() throws EIMExceptionNet;
}
