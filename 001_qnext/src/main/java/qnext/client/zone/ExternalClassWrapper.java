package qnext.client.zone;

import java.io.Serializable;

/**
 * A class (or a resource) of a service that one client sends another over their peer connection,
 * so the other can run the zone of a service it does not have: where the class stands in the
 * service's jar, the jar, the service, the class's name, its digest as the jar's signature gives
 * it (to check it against) and its bytes (null when the sender could not read it).
 */
public class ExternalClassWrapper implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String path;
   private final String jar;
   private final String serviceName;
   private final String digest;
   private final String className;
   private final byte[] code;

   public ExternalClassWrapper(String path, String jar, String serviceName, String digest, String className, byte[] code)
   {
      this.path = path;
      this.jar = jar;
      this.serviceName = serviceName;
      this.digest = digest;
      this.className = className;
      this.code = code;
   }

   public String getPath()
   {
      return path;
   }

   public String getJar()
   {
      return jar;
   }

   public String getServiceName()
   {
      return serviceName;
   }

   public String getDigest()
   {
      return digest;
   }

   public String getClassName()
   {
      return className;
   }

   public byte[] getCode()
   {
      return code;
   }
}
