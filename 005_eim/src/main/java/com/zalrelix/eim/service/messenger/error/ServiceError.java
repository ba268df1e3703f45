package com.zalrelix.eim.service.messenger.error;

/**
 * A web service answered a request with an error.
 */
public class ServiceError extends Exception {
   private final String faultString;

   /**
    * @param message what was asked for
    * @param faultString the fault text the service answered, or null if it gave none
    */
   public ServiceError(String message, String faultString) {
      super(null == faultString ? message : message + ": " + faultString);
      this.faultString = faultString;
   }
}
