/*
 * Unchecked exception for FLAP failures, so callers need not declare it. Its four constructors
 * pass the message and cause straight to RuntimeException.
 */
package com.zalrelix.eim.service.flap.proxy;

public class FlapException extends RuntimeException {
   public FlapException() {
   } // FlapException()

   public FlapException(String s) {
      super(s);
   } // FlapException(String)

   public FlapException(String s, Throwable throwable) {
      super(s, throwable);
   } // FlapException(String, Throwable)

   public FlapException(Throwable throwable) {
      super(throwable);
   } // FlapException(Throwable)
} // FlapException
