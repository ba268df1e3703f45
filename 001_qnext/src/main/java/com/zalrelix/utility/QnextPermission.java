package com.zalrelix.utility;

import java.security.BasicPermission;

/**
 * The permission that guards the client's own sensitive calls, named after the call.
 */
public final class QnextPermission extends BasicPermission {

   private static final long serialVersionUID = 1L;

   public QnextPermission(String name) {
      super(name);
   }

   public QnextPermission(String name, String actions) {
      super(name,actions);
   }

}
