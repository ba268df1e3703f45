/*
 * Singleton validator that caps strings of type 3 at 60 characters and leaves every other type to
 * the inherited EIMObjectFactory checks.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.eim.model.EIMObjectFactory;

public class LengthLimitValidator extends EIMObjectFactory
{
   private static final int MAX_LENGTH = 60;
   /**
    * Built eagerly at class load; the private constructor keeps this the only instance.
    */
   private static LengthLimitValidator INSTANCE = new LengthLimitValidator();

   private LengthLimitValidator()
   {
      super("");
   }

   public static LengthLimitValidator getInstance()
   {
      return INSTANCE;
   }

   @Override
   public boolean isValidString(String str, int type)
   {
      switch(type)
      {
      case 3:
         return isLengthValid(str, MAX_LENGTH);
      default:
         return super.isValidString(str, type);
      }
   }

}
