/*
 * Answers resource requests from a redirect session. Each request is copied into a ResourceItem on
 * a background task. It is checked for zone access, then resolved to a node of that zone's
 * service. Non-download requests get an encoded description of the node, its children and its
 * parent, sent as UTF-8 text; download requests stream the node's data, whole or as a byte range.
 * Every reply goes out through a ProvideResourceStreamRequest built from the connection fields set
 * by the seven-argument constructor, and failures are answered with a negative status code and a
 * text/html message.
 */
package qnext.client.redirect.resource;

import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.INode;
import com.zalrelix.service.resource.IResource;
import com.zalrelix.service.resource.IService;
import com.zalrelix.service.resource.ResourceException;
import com.zalrelix.utility.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.implement.PeerService;
import qnext.client.internal.ResourceManager;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.DetailsEncoder;
import qnext.client.redirect.request.ProvideResourceStreamRequest;

/**
 * Fields are only set by the seven-argument constructor, while the dialog is filled in later on
 * the Swing event thread and read from background tasks.
 */
public class ResourceProvider 
{
    /**
     * Package-private, so it is shared by the anonymous background task and every helper below.
     */
    Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);
    /**
     * These connection fields are passed unchanged into every ProvideResourceStreamRequest;
     * requestorId holds the constructor's requestor argument.
     */
    private RedirectSession sessionConfig;
    private URL serverUrl;
    private Integer requestorId;
    private Integer priority;
    private Integer port;
    private Redirect redirect;
    
    /**
     * Stays null unless the dialog property is "true", and is assigned only once the event thread
     * runs; every reader checks for null, so requests that arrive earlier skip the dialog.
     */
    private ResourceRequestDialog dialog = null;
    
    /**
     * Leaves every field null, so this instance has no redirect or server to reply through.
     */
    public ResourceProvider()
    {
        
    }
    public ResourceProvider(Redirect r, 
                            RedirectSession sc, 
                            URL s, 
                            Integer id, 
                            Integer requestor, 
                            Integer priority, 
                            Integer port)
    {
        this.sessionConfig = sc;
        this.serverUrl = s;
        this.requestorId = requestor;
        this.priority = priority;
        this.port = port;
        this.redirect = r;
        
        // Read once, so changing the property later has no effect on this provider.
        String logDialog = System.getProperty("qnext.server.resdialog");
        // The dialog is built through invokeLater because Swing components are created and shown
        // on the event dispatch thread.
        if ((logDialog != null) && (logDialog.equalsIgnoreCase("true")))
        {
            // create dialog
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    dialog = new ResourceRequestDialog();
                    dialog.pack();
                    dialog.setVisible(true);
                }
            });
        }
    }
    
    /**
     * Returns at once: building the item and all lookup and sending run on a BackgroundTask, so
     * the caller is never blocked by resource access or network I/O.
     */
    public void provideResource(final Integer requestorUid, 
                                final String serverRequestUUID, 
                                final Integer zoneId,
                                final String resId,
                                final Boolean recurseProperties,
                                final Boolean download,
                                final String mimeType,
                                final String resTransformProps,
                                final String resPropsFilter,
                                final int fromByte,
                                final int toByte,
                                final boolean failed,
                                final Integer segmentStart,
                                final Integer segmentEnd,
                                final boolean ranged
                                )
    {
        BackgroundTask bt = new BackgroundTask("provideResourceBackground", true)
        {
             @Override
             public void performTask()
             {
                 long start = System.currentTimeMillis();
                 
                 // A failed transfer is only logged; no item is built and nothing is sent back.
                 if (failed)
                 {
                     logger.info("transfer failed: " + serverRequestUUID);
                     return;
                 }
                 
                 ResourceItem resourceItem = new ResourceItem(resId, download);
                 resourceItem.setServerRequestUUID(serverRequestUUID);
                 resourceItem.setRequestorUID(requestorUid);
                 resourceItem.setZoneID(zoneId);
                 resourceItem.setRecurseProperties(recurseProperties);
                 resourceItem.setMimeType(mimeType);
                 
                 // A null or empty transform string leaves the item's transform properties
                 // untouched, so parseProperties later sees whatever the item defaults to.
                 if (null != resTransformProps)
                     if (resTransformProps.length() > 0)
                         resourceItem.setResTransformProps(resTransformProps);
                 
                 resourceItem.setResPropsFilter(resPropsFilter);
                 resourceItem.setFromByte(fromByte);
                 resourceItem.setToByte(toByte);
                 resourceItem.setSegmentStart(segmentStart);
                 resourceItem.setSegmentEnd(segmentEnd);
                 resourceItem.setRanged(ranged);
                 
                 logger.info("received resource request: " + resourceItem);
                 
                 if (null != dialog)
                 {
                     dialog.addResourceItem(resourceItem);
                 }
                 // Runs on the background thread; handleRequest catches its own exceptions, so
                 // none escape into the task.
                 handleRequest(resourceItem);
             }
         };
         bt.start();
    }
    
    /**
     * Encodes content as UTF-8 and sends it with the given mime type rather than the item's own.
     * The byte count is stored as the item size and passed as both content length and remaining
     * length; for "permission denied" that is 17 and 17.
     */
    private ServerResponse sendContent(ResourceItem item, String content, String mimeType, int nominalCode) throws Exception
    {
        byte[] ba = content.getBytes("utf8");
        ByteArrayInputStream bais = new ByteArrayInputStream(ba);
        ProvideResourceStreamRequest prsr = null;
        
        item.setSize((long) ba.length);
        
        prsr = new ProvideResourceStreamRequest(this.redirect, this.sessionConfig,
            this.serverUrl, this.requestorId, this.priority, this.port,
            item.getRequestorUID(), item.getServerRequestUUID(), mimeType, ba.length, ba.length,
            item, bais, dialog);
        
        ServerResponse sr = prsr.execute();
        
        // Any error code other than 1 is treated as a failed send and turned into an IOException
        // for the caller.
        if (sr.getErrorCode() != 1)
        {
            logger.warning("error sending resource " + item.getResID());
            throw new IOException("general resource sending exception");
        }
        
        return sr;
    }
     
    /**
     * Records the negative code as the item's status, then sends the message itself as a text/html
     * body. The codes used below are -3003 for missing items, managers or nodes, -2031 for denied
     * access, -3004 for an unknown zone and -3005 for build or provide failures.
     */
    private ServerResponse sendError(ResourceItem item, int code, String message) throws Exception
    {
        logger.warning("error providing resource: " + code + "; " + message);
        
        if (null != item)
            item.setStatus(code);
        
        return sendContent(item, message, "text/html", code);
    }
    
    /**
     * Walks zones by index and maps each index to its zone id before naming its service; any
     * exception is printed and swallowed, so this logging can never abort a request.
     */
    private void logZoneList()
    {
        try
        {
            logger.info("--- ZONE LIST ---------------------------------");
            ResourceManager rm = this.redirect.getResourceManager();
            int count = rm.getZoneCount();
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    int zoneId = rm.indexToID(i);
                    IService service = rm.getZoneResource(zoneId);
                    PeerService ps = rm.getZoneService(zoneId);
                    String info = "zone " + zoneId + " = " + ps.getName();
                    logger.info(info);
                }
            }
            logger.info("-----------------------------------------------");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The debug property only adds a zone listing; the result may be null, which handleRequest
     * answers with -3004.
     */
    private IService findZoneService(int zoneId) throws Exception
    {
        if (null != System.getProperty("qnext.debug"))
            logZoneList();
        
        ResourceManager rm = this.redirect.getResourceManager();
        return rm.getZoneResource(zoneId);
    }
    
    /**
     * Prefixes level spaces, so indent("id", 10) gives ten spaces and then "id"; dumpNode passes
     * five spaces per tree level.
     */
    String indent(String s, int level)
    {
        StringBuffer is = new StringBuffer();
        for (int i = 0; i < level; i++)
            is.append(" ");
        is.append(s);
        return is.toString();
    }
    
    /**
     * Wraps each element in double quotes and joins them with commas, so {"a","b"} becomes
     * ["a","b"] and an empty array becomes []; elements are inserted as they are.
     */
    private String toJsonArray(String[] a)
    {
        StringBuffer buffy = new StringBuffer();
        buffy.append("[");
        for (int i = 0; i < a.length; i++)
        {
            if (i > 0)
                buffy.append(",");
            buffy.append("\"");
            buffy.append(a[i]);
            buffy.append("\"");
        }
        buffy.append("]");
        
        return buffy.toString();
    }
    
    /**
     * Logs the tree depth first. A node whose getChildren returns null is treated as a leaf and
     * has its mime types logged, while a node with an empty array logs only its name and id.
     */
    private void dumpNode(INode r, int level) throws ResourceException
    {
        if (null == r)
            return;
        
        String name = "name:" + r.getName();
        String uuid = "id  :" + r.getUniqueIdentifier();
        
        logger.info(indent(name, level * 5));
        logger.info(indent(uuid, level * 5));
        
        INode[] a = r.getChildren();
        if (null == a)
        {
            // log mime types
            String mime = "mime:" + toJsonArray(r.getResource().getMimeTypes());
            logger.info(indent(mime, level * 5));
            return;
        }
        
        for (int i = 0; i < a.length; i++)
        {
            dumpNode(a[i], level + 1);
        }
    }

    /**
     * A null or empty resId selects the service root, any other id goes through findNode; the node
     * is returned as found, and handleRequest answers a null with -3003.
     */
    private INode lookupNode(IService service,  String resId) throws Exception
    {            
        // With the debug property set, the whole tree is dumped before each lookup, which can be
        // costly on large services.
        if (null != System.getProperty("qnext.debug"))
            dumpNode(service.getRoot(), 0);
        
        long start = 0;
        INode node = null;
        
        // find resource by resId
        if ((resId == null) || (resId.length() == 0))
        {
            start = ResUtil.startTiming();
            node = service.getRoot();
            // The elapsed-time string is built only when INFO is enabled, avoiding the formatting
            // cost otherwise.
            if (logger.isLoggable(Level.INFO))
            {
                String time = ResUtil.stopTimingString(start);
                logger.info("spent " + time + "s getting resource root");
            }
        }
        else
        {
            start = ResUtil.startTiming();
            node = service.findNode(resId);
            if (logger.isLoggable(Level.INFO))
            {
                String time = ResUtil.stopTimingString(start);
                logger.info("spent " + time + "s finding resource node " + resId);
            }
        }
        
        return node;
    }
    
    /**
     * return     true     if Class of the passed object is oneOf (String, Long, Integer, Byte, Boolean, Short, Float, Double)
     */
    boolean isPrimitive(Object o)
    {
        // Used by fillNodeProperties to keep only scalar property values; maps, arrays and other
        // objects are left out of the transfer object.
        return  (o instanceof String) || 
                (o instanceof Long) || 
                (o instanceof Integer) || 
                (o instanceof Byte) || 
                (o instanceof Boolean) ||
                (o instanceof Short) ||
                (o instanceof Float) ||
                (o instanceof Double)
                ;
    }
    
    /**
     * A null key never matches, and a null or empty filter matches every key. Otherwise the filter
     * is split on ';' and any piece found as a case-sensitive substring matches: "size;date"
     * accepts "filesize" and "date.created" but not "name". An empty piece, as in "a;;b", matches
     * every key.
     */
    private boolean matchesPropsFilter(String filter, String key)
    {
        if (key == null)
            return false;
        
        if ((filter != null) && (filter.length() >= 1))
        {
            String[] fs = filter.split(";");
            for (int i = 0; i < fs.length; i++)
                if (key.indexOf(fs[i]) >= 0)
                    return true;
            
            return false;
        }
        
        return true; // no filter
    }
    
    /**
     * Copies the size and, for each mime type, those property values that pass the filter and are
     * scalar. A null resource returns before anything is set, and a null mime array leaves only
     * the size filled in.
     */
    void fillNodeProperties(NodeTo to, INode node, String resPropsFilter) throws ResourceException
    {
        IResource r = node.getResource();
        
        if (null == r)
            return;
        
        to.setSize(r.getSize());
        
        // fill meta data!
        String[] mimeArray = r.getMimeTypes();
        if (null == mimeArray)
            return;
        for (int i = 0; i < mimeArray.length; i++)
        {
            String mime = mimeArray[i];
            
            Map properties = r.getProperties(mime);
            // A mime type with no property map adds nothing and processing moves on to the next
            // type.
            if (properties == null)
            {
                mimeArray[i] = null;
                continue;
            }

            Set<String> entries = properties.keySet();
            for (String key : entries)
            {
                // filter
                if (!matchesPropsFilter(resPropsFilter, key))
                    continue;

                Object value = properties.get(key);
                if (isPrimitive(value))
                {
                    to.addMimeProperty(mime, key, value);
                }
            }

            properties = null;
            mimeArray[i] = null;
        }
    }
    
    /**
     * The node's own properties are always filled, unfiltered, while children and parent get
     * properties only when recurse is set, and then filtered by resPropsFilter. Returns null after
     * a ResourceException; any other exception reaches handleRequest's catch.
     */
    private NodeTo buildNodeTo(INode node, boolean recurse, String resPropsFilter, 
                               Integer segStart, Integer segEnd, String reqAsString)
    {
        long start = ResUtil.startTiming();
        String info = "";
        try
        {
            String name = node.getName();
            String id = node.getUniqueIdentifier();
            NodeTo nodeTo = new NodeTo(name, id);
            
            // fill all available mime data
            fillNodeProperties(nodeTo, node, null);

            // find children
            INode[] children = null;
            
            // Both segment bounds must be present, otherwise all children are fetched. The range
            // is clamped: start -2, end 50 and 10 children give 0 to 10, while start 5 and end 3
            // give 5 to 5.
            if ((segStart != null) && (segEnd != null))
            {
                // indexRange!
                Integer from = Math.max(0, segStart);
                Integer to = Math.max(from, segEnd);
                to = Math.min(to, node.getChildCount());
                children = node.getChildren(from, to);
            }
            else
            {
                children = node.getChildren();
            }
            
            // The full child count is reported even when only a segment of children was fetched.
            nodeTo.setTotalChildren(node.getChildCount());
            
            // iterate children
            if (null != children)
            {
                for (int i = 0; i < children.length; i++)
                {
                    INode child = children[i];
                    // Null entries in the children array are skipped and add no child node.
                    if (null != child)
                    {
                        String childId = child.getUniqueIdentifier();
                        String childName = child.getName();
                        NodeTo childTo = new NodeTo(childName, childId);
                        if (recurse)
                            fillNodeProperties(childTo, child, resPropsFilter);
                        nodeTo.addChildNode(childTo);
                    }
                    
                    children[i] = null;
                }
            }
            
            // walk parent
            INode parent = node.getParent();
            // The parent is added only as a single level with its name and id; its own parent is
            // not followed.
            if (null != parent)
            {
                String parentId = parent.getUniqueIdentifier();
                String parentName = parent.getName();
                NodeTo parentTo = new NodeTo(parentName, parentId);
                if (recurse)
                    fillNodeProperties(parentTo, parent, resPropsFilter);
                nodeTo.setParent(parentTo);
            }
            
            return nodeTo;
        }
        catch (ResourceException re)
        {
            logger.info("resource exception getting resource meta data for " + reqAsString + ": " + re.getMessage());
            return null;
        }
        finally
        {
            // Runs on success and on failure, so every build attempt logs its elapsed time.
            String elapsed = ResUtil.stopTimingString(start);
            if (logger.isLoggable(Level.INFO))
            {
                logger.info("spent " + elapsed + "s getting resource meta data for " + reqAsString);
            }
        }
    }
    
    /**
     * The data session is read through a ResourceInputStream and sent with the request's own mime
     * type. Callers pass -1 with the full size for a whole resource, or the range length with the
     * total size for a ranged one.
     */
    private void sendSession(IDataSession data, ResourceItem request, long pContentLength, long pContentRemaining) throws IOException
    {
        ResourceInputStream is = new ResourceInputStream(data);
        ProvideResourceStreamRequest prsr = new ProvideResourceStreamRequest(this.redirect, this.sessionConfig,
            this.serverUrl, this.requestorId, this.priority, this.port,
            request.getRequestorUID(), request.getServerRequestUUID(), request.getMimeType(), pContentLength, pContentRemaining,
            request, is, dialog);
        ServerResponse sr = prsr.execute();
        if (sr.getErrorCode() != 1)
        {
            logger.warning("error sending resource " + request.getResID());
            throw new IOException("general resource sending exception");
        }
        else
        {
            logger.info("finished sending resource " + request.getResID());
        }
    }
    
    /**
     * Like sendContent, but uses the request's mime type and sends the text as its UTF-8 bytes,
     * storing that byte count as the request size.
     */
    private void sendText(String text, ResourceItem request) throws IOException
    {
        byte[] arr = text.getBytes("utf8");
        if (null == arr)
            return;
        
        Integer i = new Integer(arr.length);
        request.setSize(i.longValue());
        
        ByteArrayInputStream is = new ByteArrayInputStream(arr);
        ProvideResourceStreamRequest prsr = new ProvideResourceStreamRequest(this.redirect, this.sessionConfig,
            this.serverUrl, this.requestorId, this.priority, this.port,
            request.getRequestorUID(), request.getServerRequestUUID(), request.getMimeType(), arr.length, arr.length,
            request, is, dialog);
        ServerResponse sr = prsr.execute();
        if (sr.getErrorCode() != 1)
        {
            logger.warning("error sending resource " + request.getResID());
            throw new IOException("general resource sending exception");
        }
        else
        {
            logger.info("finished sending resource " + request.getResID());
        }
    }
    
    /**
     * Returns true only if Integer.parseInt accepts s; null, empty, whitespace and out-of-range
     * values all end in the caught exception and give false.
     */
    public boolean isInteger(String s)
    {
        try
        {
            Integer i = Integer.parseInt(s);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Float.parseFloat also accepts forms such as "1e3", "NaN" and "2.5f", so those values become
     * Float in parseProperties.
     */
    public boolean isFloat(String s)
    {
        try
        {
            Float f = Float.parseFloat(s);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * parses key=value pairs separated by line breaks, tabs, ';' or ','
     */
    private Map parseProperties(String pRpl)
    {
        // Example: "width=100;name='a b';scale=1.5,flag=x" yields width Integer 100, name String
        // "a b", scale Float 1.5 and flag String "x".
        Map m = new HashMap();
        
        if (null == pRpl)
            return m;
        
        String[] p = pRpl.split("[\n\r\t;,]");
        if (null == p && p.length > 0)
            return m;
        
        for (int i = 0; i < p.length; i++)
        {
            // main sep
            String[] kv = p[i].split("[=]");
            // Only pieces with exactly one '=' and a non-empty value are kept: "a=b=c" splits in
            // three and "k=" splits to one part, so both are dropped. A repeated key keeps its
            // last value.
            if ((null != kv) && (kv.length == 2))
            {
                String k = kv[0].trim();
                String v = kv[1].trim();
                Object vObj = v;
                
                // A leading quote forces a String and removes every single quote in the value, so
                // "'42'" stays the text "42" rather than an Integer.
                if (v.startsWith("'"))
                {
                    vObj = v.replaceAll("'", "");
                }
                else if (isInteger(v))
                {
                    // Integer is tried before Float, so "7" becomes an Integer and "7.0" a Float.
                    vObj = new Integer(v);
                }
                else if (isFloat(v))
                {
                    vObj = new Float(v);
                }
                
                if (null == vObj)
                    vObj = v; // fallback to String
                
                m.put(k, vObj);
            }
        }
        
        return m;
    }
    
    /**
     * Checks run in a fixed order: item present, resource manager present, zone accessible, zone
     * service found, node found. The first failure sends an error, updates the dialog and returns.
     * A found node is then answered with encoded metadata or, for downloads, its data, whole or
     * ranged.
     */
    private void handleRequest(ResourceItem request)
    {
        long start = ResUtil.startTiming();
        try
        {
            if (null == request)
            {
                logger.warning("null resource item");
                sendError(request, -3003, "null resource item");
                return;
            }
                
            ResourceManager rm = this.redirect.getResourceManager();
            if (null == rm)
            {
                logger.warning("null resource manager");
                sendError(request, -3003, "null resource manager");
                if (null != dialog)
                {
                    dialog.updateResourceItemStatus(request, "null resource manager");
                }
                return;
            }
            
            // Access is checked for this requestor and zone before the zone service is looked up,
            // and a denial always logs the zone list, not only in debug mode.
            if (!rm.isZoneAccessible(request.getRequestorUID(), request.getZoneID()))
            {
                logZoneList();
                
                logger.warning("unpermitted zone resource request: " + request.toString());
                
                sendError(request, -2031, "permission denied");
                if (null != dialog)
                {
                    dialog.updateResourceItemStatus(request, "permission denied");
                }
                return;
            }
            
            // find ressource
            IService service = findZoneService(request.getZoneID());
            if (null == service)
            {
                sendError(request, -3004, "zone not found:" + request.getZoneID());
                if (null != dialog)
                {
                    dialog.updateResourceItemStatus(request, "zone not found");
                }
                return;
            }
            
            // lookup node
            INode node = lookupNode(service, request.getResID());
            if (null == node)
            {
                sendError(request, -3003, "resource '" + request.getResID() + "' of zone " + request.getZoneID() + " not found");
                if (null != dialog)
                {
                    dialog.updateResourceItemStatus(request, "res not found");
                }
                return;
            }
            
            // fill with Node transfer object
            if (!request.isDownload())
            {
                // Not a download: the reply is the encoded node description, using the request's
                // recurse flag, filter and segment bounds.
                logger.info("sending node info for : '" + request.getResID() + "'");
                
                // send resource meta data
                NodeTo nodeTransferObject = buildNodeTo(node, request.isRecurseProperties(), request.getResPropsFilter(), request.getSegmentStart(), request.getSegmentEnd(), request.toString());
                // Null here means buildNodeTo caught a ResourceException, which is answered with
                // -3005.
                if (null == nodeTransferObject)
                {
                    String msg = "resource '" + request.getResID() + "' of zone " + request.getZoneID() + " excepted creating node transfer object";
                    logger.warning(msg);
                    sendError(request, -3005, msg);
                    if (null != dialog)
                    {
                        dialog.updateResourceItemStatus(request, "error w/t.o.");
                    }
                    return;
                }

                // encode node transfer object
                String buffy = new DetailsEncoder(false, "").encode(nodeTransferObject);
                // The full encoded description is logged at INFO before it is sent.
                logger.info(buffy);

                // send encoded details
                sendText(buffy, request);
            }
            else
            {
                logger.info("sending resource for download : " + request);
                
                // send actual resource raw data
                Map propMap = parseProperties(request.getResTransformProps());
                // The transform properties parsed above and the requested mime type together
                // select what data the node's session delivers.
                DataRequest dr = new DataRequest(request.getMimeType(), propMap);
                
                // no ranged support
                if (!request.isRanged())
                {
                    // Without a range, the whole session is sent with content length -1 and its
                    // size as the remaining length.
                    IDataSession data = node.getDataSession(new DataRequest[] {dr});
                    sendSession(data, request, -1, data.getSize());
                }
                else
                {
                    // ranged support!
                    logger.info("received partial content request from " + request.getFromByte() + " to " + request.getToByte());

                    // send actual resource raw data fragment
                    long fromByte = request.getFromByte();
                    // A negative end means the end of the resource. For 1000 bytes, from 200 to -1
                    // becomes 200 to 999, giving length 800, a segment of 800 bytes from offset
                    // 200 and a send with 800 and the total 1000; from 0 to 99 gives length 100.
                    long toByte = request.getToByte();
                    
                    // get size
                    long size = node.getResource().getSize();
                    
                    // convert a negative end to size-1
                    if (toByte < 0)
                        toByte = size - 1;
                    
                    // open data session
                    IDataSession data = node.getDataSession(new DataRequest[] {dr});
                    
                    // compute length
                    long length = toByte - fromByte + 1;

                    // create chunk!
                    IDataSession chunk = data.getDataSessionSegment(fromByte, length);
                    sendSession(chunk, request, length, size);
                }
            }
        }
        catch (Exception e)
        {
            // Catches failures from lookup, building and sending alike, including IOExceptions
            // raised when the server rejects a send.
            e.printStackTrace();
            logger.log(Level.WARNING, "exception providing resource", e);
            // the requester is answered at once rather than left waiting
            try
            {
                sendError(request, -3005, "resource '" + request.getResID() + "' of zone " + request.getZoneID() + " could not be provided: " + e);
            }
            catch (Exception e2)
            {
                // If even the error reply fails, it is only logged, so the background task still
                // ends normally.
                logger.log(Level.WARNING, "the error could not be sent", e2);
            }
        }
        finally
        {
            // Runs after every outcome, including the early returns, so each request logs its
            // total processing time.
            String elapsed = ResUtil.stopTimingString(start);
            if (logger.isLoggable(Level.INFO))
                logger.info("finished processing resource request in " + elapsed + "s: " + request.toString());
        }
    }
    
}
