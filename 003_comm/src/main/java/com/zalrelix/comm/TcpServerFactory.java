package com.zalrelix.comm;

import com.zalrelix.comm.common.IHandler;

/**
 * Static factory to create implementation of ConnectionManager 
 */
public class TcpServerFactory{
	  static public ConnectionManager create(SslSettings config, IHandler userHandler){
	    return new TcpServer(config, userHandler);
	  }
}
