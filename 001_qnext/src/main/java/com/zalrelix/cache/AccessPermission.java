package com.zalrelix.cache;

import java.security.BasicPermission;

/**
 * The permission that guards access to a shared client object, named after the object.
 */
public final class AccessPermission extends BasicPermission {

   private static final long serialVersionUID = 1L;

   public AccessPermission(String name) {
      super(name);
   }

}
