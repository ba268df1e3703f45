package com.zalrelix.skin;

/**
 * A skin description that cannot be read or a window or component it does not describe.
 */
public class SkinException extends Exception {

   private static final long serialVersionUID = 1L;

   public SkinException(String message) {
      super(message);
   }

}
