/*
 * Checked exception for the handler package, with constructors taking a message, a cause, or both.
 */
package com.zalrelix.eim.service.handler;

public class MySpaceException extends Exception
{
   public MySpaceException(String message)
   {
      super(message);
   }
   
   public MySpaceException(String message, Throwable cause)
   {
      super(message, cause);
   }
   
   public MySpaceException(Throwable cause)
   {
      super(cause);
   }
}
