/*
 * Routes incoming peer messages for one zone link and answers them over the inherited peer thread.
 * The superclass gets the first chance at each message. After that, ExternalClassWrapper objects
 * go to the zone link, and PeerWrapper messages are dispatched by message ID. The replies build
 * zone XML, confirm that a named client is streamable, or stream class bytes, whole codebases or
 * package-relative resources out of a service's ServiceClassLoader. Zone XML updates are validated
 * against the zone's data and can rename the zone in its tree. The zone field must be set through
 * setZone before external wrappers, code-pair requests or updates arrive, because those paths
 * dereference it.
 */
package qnext.client.zone;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.ClassExtractor;

import java.util.StringTokenizer;
import java.util.logging.Level;

import qnext.client.ServiceClassLoader;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerService;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.logging.LogFormat;
import qnext.client.server.ClientContext;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.parser.PeerData;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.services.calls.Calls;
import qnext.services.proxy.PeerClientCalls;
import qnext.services.calls.ServiceProxy;

public class ZoneParser extends PeerData {
   /**
    * Receives external class wrappers, code-pair requests, error codes and zone updates. It starts
    * out null and is used without a null check.
    */
   private ZoneLinks zone = null;

   public ZoneLinks getZone() {
      return zone;
   }

   public void setZone(ZoneLinks zone_in) {
      this.zone = zone_in;
   }

   @Override
   public String getName() {
      return "PeerLink Zone Parser";
   }

   @Override
   public boolean parseData(Object data_in) {
      // When the superclass consumes the message, none of the handlers below run.
      if (super.parseData(data_in)) {
         return true;
      }
      // Any exception from a handler is printed and the message counts as unhandled.
      try {
         if (data_in instanceof ExternalClassWrapper) {
            ExternalClassWrapper cw = (ExternalClassWrapper) data_in;
            return (zone.handleExternal(cw));
         }
         if (!(data_in instanceof PeerWrapper)) {
            return false;
         }
         return handleMessage((PeerWrapper) data_in);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   public boolean handleMessage(PeerWrapper pw) {
      // The payload is decoded once with the thread's data key and used by the 103 to 106
      // handlers. The 101 and 102 handlers decode it from the wrapper themselves.
      String data = pw.getStringData(thread.dataKey);
      // Unknown IDs fall through to false. ID 102 always reports handled, because the result of
      // handleZoneUpdate is discarded.
      switch (pw.getMessageID()) {
         case 101:
            return (handleZoneIdRequest(pw));
         case 102:
            handleZoneUpdate(pw);
            return (true);
         case 103:
            return (handlePeerCheck(data));
         case 104:
            return (handleZoneRequest(data));
         case 105:
            return (sendCode(data));
         case 106:
            return (sendResource(data));
      }
      return false;
   }

   /**
    * Makes the loader's root path relative to the context's base. For example, root
    * "/srv/apps/chat/" with base "/srv/" gives "apps/chat/". A root that does not start with the
    * base is returned unchanged.
    */
   private String stripPrefix(ServiceClassLoader scl) {
      String path = scl.getRootPath();
      String base = getContext().getBaseUrl();
      if (path.startsWith(base)) {
         path = path.substring(base.length());
      }
      return (path);
   }

   /**
    * Tracks depth while scanning segments split on '/' or '\'. A named segment adds one, "." is
    * ignored and ".." subtracts one, and the method fails as soon as the depth goes negative. So
    * "a/b/../c" passes, and "a/../../c" fails at the second "..". A path with no segments passes.
    */
   private static boolean staysWithinRoot(String path) {
      StringTokenizer segments = new StringTokenizer(path, "/\\");
      int depth = 0;
      while (segments.hasMoreTokens()) {
         String segment = segments.nextToken();
         if (segment.equals("..")) {
            depth--;
            if (depth < 0) {
               return false;
            }
         } else if (!segment.equals(".")) {
            depth++;
         }
      }
      return true;
   }

   /**
    * sendCode passes the class name and the jar name as the two parts of this cache key.
    */
   private String codeTableKey(String serviceName, String serverName) {
      return ("CodeTable:Server:" + serviceName + ":" + serverName);
   }

   private boolean sendCode(String data) {
      try {
         StringTokenizer tok = new StringTokenizer(data, "\f");
         if (tok.countTokens() != 2) {
            return false;
         }
         String servicename = tok.nextToken();
         String classname = tok.nextToken();
         boolean servercodebase = classname.startsWith("codebase://");
         if (servercodebase) {
            classname = classname.substring("codebase://".length());
         }

         // If getClient yields null, or the loader is not a ServiceClassLoader, the exception is
         // caught by the outer handler and the method returns false.
         PeerClient client = (PeerClient) getContext().getClientRegistry().getClient(servicename);
         ClassLoader loader = client.getClass().getClassLoader();
         String path = stripPrefix((ServiceClassLoader) loader);
         String jar = ((ServiceClassLoader) loader).getJarName();
         byte[] codebase = null;
         String digest = null;
         if (servercodebase) {
            try {
               // The "codebase" flag skips the cache completely: the blob is extracted fresh on
               // every request and never stored.
               if (!getContext().hasFlag("codebase")) {
                  codebase = getContext().getCache().getAsset(codeTableKey(classname, jar));
                  if ((codebase != null) && (getContext().hasFlag("codestream"))) {
                     System.out.println("Found cached server local codebase: " + classname);
                  }
               }
               // On a cache miss, the blob is extracted from the loader's root path and then
               // stored under the same key, unless the cache is bypassed.
               if (codebase == null) {
                  ClassExtractor ce = new ClassExtractor(((ServiceClassLoader) loader).getRootPath());
                  codebase = ce.getBlob();
                  if (!getContext().hasFlag("codebase")) {
                     if (getContext().hasFlag("codestream")) {
                        System.out.println("Storing cached server local codebase: " + classname);
                     }
                     getContext().getCache().putAsset(codeTableKey(classname, jar), codebase, -1);
                  }
               }
               // When a whole codebase is sent, the digest slot holds the literal "codebase".
               digest = "codebase";
            } catch (Exception e) {
               // ignore if you can't find the codebase
            }
         }
         // This fallback runs when no codebase was requested or the codebase lookup failed. In the
         // failure case the prefix has already been stripped, so the bare class name is looked up.
         if (codebase == null) {
            try {
               codebase = ((ServiceClassLoader) loader).getResource(classname, true);
               digest = ((ServiceClassLoader) loader).getDigest(classname, true, "SHA1-Digest");
            } catch (Throwable e) {
               // ignore if you can't find the local class
            }
         }
         if (getContext().hasFlag("codestream")) {
            System.out.println("Sending streamed code: " + classname);
         }
         // The wrapper is sent even if both lookups failed, carrying null bytes and a null digest,
         // so the requester still gets a reply.
         ExternalClassWrapper cw = new ExternalClassWrapper(path, jar, servicename, digest, classname, codebase);
         thread.send(cw);
         return true;
      } catch (Throwable e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Uses the same "service\fname" format. The name is resolved relative to the client class's
    * package, so client "a.b.Chat" with "img/x.png" gives "a/b/img/x.png".
    */
   private boolean sendResource(String data) {
      try {
         StringTokenizer tok = new StringTokenizer(data, "\f");
         if (tok.countTokens() != 2) {
            return false;
         }
         String servicename = tok.nextToken();
         String classname = tok.nextToken();

         PeerClient client = (PeerClient) getContext().getClientRegistry().getClient(servicename);
         ClassLoader loader = client.getClass().getClassLoader();
         String path = stripPrefix((ServiceClassLoader) loader);
         String jar = ((ServiceClassLoader) loader).getJarName();

         String pkg = client.getClass().getName().replace('.', '/');
         int index = pkg.lastIndexOf('/');
         // A client class in the default package makes lastIndexOf return -1, so substring throws
         // and the outer catch returns false.
         pkg = pkg.substring(0, index);
         pkg += "/" + classname;
         // A resolved path that climbs above the root, such as "a/b/../../../x", is refused and no
         // reply is sent.
         if (!staysWithinRoot(pkg)) {
            return false;
         }

         byte[] codebase = null;
         String digest = null;
         try {
            codebase = ((ServiceClassLoader) loader).getResource(pkg, false);
            digest = ((ServiceClassLoader) loader).getDigest(pkg, false, "SHA1-Digest");
         } catch (Throwable t) {
            // ignore if you can't find the resource
         }
         if (getContext().hasFlag("codestream")) {
            System.out.println("Sending streamed resource: " + pkg);
         }
         // The wrapper carries the requested relative name, not the resolved package path.
         ExternalClassWrapper cw = new ExternalClassWrapper(path, jar, servicename, digest, classname, codebase);
         thread.send(cw);
         return true;
      } catch (Throwable e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Expects "orig\fcname", which is the shape of the 104 reply built by handlePeerCheck.
    * Malformed data reports error 6 to the zone.
    */
   private boolean handleZoneRequest(String data) {
      StringTokenizer tok = new StringTokenizer(data, "\f");
      if (tok.countTokens() != 2) {
         zone.reportError(6);
         return false;
      }
      String orig = tok.nextToken();
      String cname = tok.nextToken();
      return (zone.handleCodePair(orig, cname));
   }

   /**
    * The payload is a service name. A reply of 104 with "service\fclientClassName" is sent only
    * when the client exists and is streamable. A missing client, a non-streamable one, or any
    * Exception or Error gives false with no reply.
    */
   private boolean handlePeerCheck(String data) {
      PeerClient client = (PeerClient) getContext().getClientRegistry().getClient(data);
      if (client == null) {
         return false;
      }
      try {
         if (!PeerClientCalls.isClientStreamable(client)) {
            return false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } catch (Error t) {
         t.printStackTrace();
         return false;
      }
      PeerWrapper pw = new PeerWrapper(104, data + "\f" + client.getClass().getName(), thread.dataKey);
      thread.send((Object) pw);
      return true;
   }

   private boolean handleZoneUpdate(PeerWrapper pw) {
      // Null zone data maps to "" so the old and new names can always be compared.
      String oldname = (zone.getZoneData() != null) ? zone.getZoneData().getName() : "";
      if (!new ZoneXmlValidator().validate(pw.getStringData(thread.dataKey), zone.getZoneData())) {
         LogFactory.getLogger(LogCategory.ZONE)
               .log(Level.WARNING, "Zone XML Corrupted \t" + LogFormat.format(zone.getZoneData()));
         zone.reportError(5);
         return false;
      }
      // The name is read again after validation, so any change the validator made to the zone data
      // shows up here as a rename.
      String newname = (zone.getZoneData() != null) ? zone.getZoneData().getName() : "";
      try {
         if (!oldname.equals(newname)) {
            zone.setZoneName(newname);

            // The tree label is updated only when the zone's panel is currently in the tree.
            if (zone.getZoneManager().getTree().indexOfComponent(Calls.getZonePanel(zone)) >= 0) {
               zone.getZoneManager().getTree().updateName(zone, newname);
            }
            LogFactory.getLogger(LogCategory.ZONE)
                  .log(Level.INFO, "Zone name updated \t" + LogFormat.format(zone.getZoneData()));
         }
      } catch (Exception e) {
         // refreshZone runs on both the failure path and the success path.
         e.printStackTrace();
         zone.refreshZone();
         return false;
      }
      zone.refreshZone();
      return true;
   }

   /**
    * Returns null for an unknown zone UID. Names, descriptions and data are XML-encoded, while the
    * UID, hash, web and geometry values are appended raw. Passing true for sendTreeLayout omits
    * each service's data element.
    */
   public static String buildZoneXml(ClientContext context, int zoneUid, boolean sendTreeLayout) {
      Zone z = context.getServer().getZoneManager().getZones().getZone(zoneUid);
      if (z == null) { return null; }

      StringBuffer buff = new StringBuffer(4096);
      buff.append("<zone>");
      buff.append("<name>" + Utility.xmlEncode(z.getName()) + "</name>");
      buff.append("<uid>" + z.getUID() + "</uid>");
      buff.append("<hash>" + z.getHash() + "</hash>");
      buff.append("<web>" + z.getWeb() + "</web>");
      buff.append("<description>" + Utility.xmlEncode(z.getDescription().getText()) + "</description>");
      buff.append("<services>");
      for (int i = 0; i < z.getServiceCount(); i++) {
         ZoneInstance si = z.getService(i);
         buff.append("<service>");
         buff.append("<anchor>");
         buff.append("<x>" + si.getAnchor().x + "</x>");
         buff.append("<y>" + si.getAnchor().y + "</y>");
         buff.append("<w>" + si.getAnchor().width + "</w>");
         buff.append("<h>" + si.getAnchor().height + "</h>");
         buff.append("</anchor>");
         buff.append("<width>" + si.getWidth() + "</width>");
         buff.append("<height>" + si.getHeight() + "</height>");
         buff.append("<top>" + si.getTop() + "</top>");
         buff.append("<left>" + si.getLeft() + "</left>");
         buff.append("<name>" + Utility.xmlEncode(si.getServiceName()) + "</name>");
         if (sendTreeLayout == false) {
            buff.append("<data>" + Utility.xmlEncode(si.getData()) + "</data>");
         }
         buff.append("<uid>" + si.getUID() + "</uid>");
         // The jar, client and synopsis elements are written only for services installed in this
         // context.
         PeerService service = context.getService(si.getServiceName());
         if (service != null) {
            ClassLoader loader = service.getClass().getClassLoader();
            buff.append("<jar>" + ((ServiceClassLoader) loader).getJarName() + "</jar>");
            buff.append("<client>");
            buff.append("<name>" + Utility.xmlEncode(ServiceProxy.getName(service)) + "</name>");
            buff.append("<version>" + Utility.xmlEncode(ServiceProxy.getVersion(service)) + "</version>");
            buff.append("</client>");
            buff.append("<synopsis>");
            buff.append("<server>" + Utility.xmlEncode(si.getServer().getName()) + "</server>");
            // The client is looked up under the proxy's service name, not the zone instance's
            // service name.
            PeerClient client = (PeerClient) context.getClientRegistry().getClient(ServiceProxy.getName(service));
            buff.append("<client>" + Utility.xmlEncode(client.getName()) + "</client>");
            buff.append("</synopsis>");
         }
         buff.append("</service>");
      }
      buff.append("</services>");
      buff.append("</zone>");

      return (buff.toString());
   }

   /**
    * Builds the XML first, so an unknown zone returns false before any attach. The thread is
    * attached to the zone before sending, and the XML goes out under returnMessage.
    */
   public static boolean sendZoneXml(ClientContext context, PeerThread thread, int zoneUid, boolean sendTreeLayout,
         int returnMessage) {
      try {
         String xml = buildZoneXml(context, zoneUid, sendTreeLayout);
         if (xml == null) { return false; }
         if (!thread.isAttached()) {
            Zone zone = context.getServer().getZoneManager().getZones().getZone(zoneUid);
            if (zone == null) {
               return (false);
            } else {
               zone.attachThread(thread);
            }
         }
         thread.send((Object) new PeerWrapper(returnMessage, xml, thread.dataKey));
         return (true);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * The payload is a decimal zone UID, and non-numeric text returns false. The reply is the full
    * XML, including data, sent as 102, which the receiving parser routes to handleZoneUpdate.
    */
   private boolean handleZoneIdRequest(PeerWrapper pw) {
      int zoneid;
      try {
         zoneid = Integer.parseInt(pw.getStringData(thread.dataKey));
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }

      return (sendZoneXml(getContext(), thread, zoneid, false, 102));
   }
}
