package qnext.client;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * The first step of the client's start: installs the security manager that the client's guarded
 * calls check against (QnextPermission, AccessPermission). The client's own code and the libraries
 * of its class path hold every permission; code loaded from elsewhere (the services and zones
 * loaded from their own jars) holds only what the Java installation's policy grants it, so such
 * code reaches the guarded calls only through the client's privileged APIs.
 *
 * Java 17 lets a program install a security manager (with a warning); later versions need the
 * start option -Djava.security.manager=allow.
 */
public final class Bootstrap {

   private Bootstrap() {
   }

   /**
    * Installs the client's policy and a security manager, once. A security manager that is
    * already installed (by the start command) is kept, with the client's policy under it.
    */
   public static synchronized void initialize() {
      if (!(Policy.getPolicy() instanceof ClientPolicy)) {
         Policy.setPolicy(new ClientPolicy(Policy.getPolicy(),ClassLoader.getSystemClassLoader()));
      }
      if (System.getSecurityManager() == null) {
         System.setSecurityManager(new SecurityManager());
      }
   }

   /**
    * Grants every permission to the code of the application class loader (and its parents) and
    * hands every other question to the installation's policy.
    */
   static final class ClientPolicy extends Policy {

      private final Policy base;
      private final java.util.List clientLoaders = new java.util.ArrayList();

      /**
       * The application class loader and its parents are listed here, before the security manager
       * is installed: asking a loader for its parent is itself checked once it is.
       */
      ClientPolicy(Policy base, ClassLoader application) {
         this.base = base;
         for (ClassLoader l = application; l != null; l = l.getParent()) {
            clientLoaders.add(l);
         }
      }

      private boolean isClientCode(ProtectionDomain domain) {
         if (domain == null) {
            return true;
         }
         ClassLoader loader = domain.getClassLoader();
         return loader == null || clientLoaders.contains(loader);
      }

      @Override
      public boolean implies(ProtectionDomain domain, Permission permission) {
         if (isClientCode(domain)) {
            return true;
         }
         return base != null && base.implies(domain,permission);
      }

      @Override
      public PermissionCollection getPermissions(ProtectionDomain domain) {
         if (isClientCode(domain)) {
            Permissions all = new Permissions();
            all.add(new AllPermission());
            return all;
         }
         return base != null ? base.getPermissions(domain) : new Permissions();
      }

      @Override
      public PermissionCollection getPermissions(CodeSource source) {
         return base != null ? base.getPermissions(source) : new Permissions();
      }

      @Override
      public void refresh() {
         if (base != null) {
            base.refresh();
         }
      }

   }

}
