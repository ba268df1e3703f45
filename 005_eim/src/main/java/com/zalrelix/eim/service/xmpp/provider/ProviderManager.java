package com.zalrelix.eim.service.xmpp.provider;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.xmpp.chat.extension.PrivateData.PrivateDataProvider;
import com.zalrelix.eim.service.xmpp.chat.extension.search.UserSearch.SearchProvider;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.DelayedPresence.TimeIQProvider;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.OfflineMessage.OfflineMessageRequest;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.OfflineMessageProvider.OfflineMessageItemProvider;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.BytestreamsProvider;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.DataForm;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.DiscoInfo;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.DiscoItems;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.MessageEvent;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.MucOwner;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.MucUser;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.RosterExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.StreamInitiation;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.VCard;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.XhtmlIM;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.InBandBytestream.IBBOpenProvider;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.util.xml.impl.XmlParserImpl;
import com.zalrelix.eim.util.position.XmlParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of parsers keyed by element name plus namespace. Each value is either a provider
 * instance or a Class, so callers must check which one they received. Both maps are concurrent so
 * lookups and adds need no extra locking.
 */
public class ProviderManager {
    private static final EIMLogger LOG = EIMLogger.getInstance();
    private static ProviderManager instance;

    /**
     * Values are ExtensionProvider instances or Class objects.
     */
    private Map<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();
    /**
     * Values are IQProvider instances or Class objects extending IQ.
     */
    private Map<String, Object> iqProviders = new ConcurrentHashMap<String, Object>();

    /**
     * Returns the singleton instance of ProviderManager, creating it if necessary.
     * <p/>
     *
     * @return the singleton instance of <tt>ProviderManager</tt>.
     */
    public static synchronized ProviderManager getInstance() {
        // Synchronize on the class (and not instance) to ensure thread safety
        if (instance == null) {
            // Construction runs the full classpath scan, so the first caller does that work while
            // holding the class lock.
            instance = new ProviderManager();
        }

        return instance;
    }
    
    /**
     * Sets the singleton instance of ProviderManager.
     *
     * @param newInstance the singleton instance of <tt>ProviderManager</tt>.
     */
    public static synchronized void setInstance(ProviderManager newInstance) {
        // Works only before the first getInstance call; once an instance exists, replacing it
        // throws.
        if (instance != null) {
            throw new IllegalStateException("ProviderManager singleton already set");
        }
        instance = newInstance;
    }

    /**
     * Loads the providers from the providers file, falling back to the built-in providers
     * when no IQ provider was found.
     * To use other providers you have to add them to META-INF/lib.providers
     * the pattern is:
     *
     * &lt;iqProvider&gt;
     * &lt;elementName&gt;NAME&lt;/elementName)
     * &lt;namespace&gt;URI&lt;/namespace&gt;
     * &lt;className&gt;CLASSNAME&lt;/className&gt;
     * &lt;/iqProvider&gt;
     *
     * or
     *
     * &lt;extensionProvider&gt;
     * &lt;elementName&gt;NAME&lt;/elementName)
     * &lt;namespace&gt;URI&lt;/namespace&gt;
     * &lt;className&gt;CLASSNAME&lt;/className&gt;
     * &lt;/extensionProvider&gt;
     */
    protected void loadProviders() {
        try {
            ClassLoader[] classLoaders = getClassLoaders();

            for (ClassLoader classLoader : classLoaders) {
                // Every resource with this name on the loader is read, so several jars can each
                // contribute providers.
                Enumeration<URL> providerEnum = classLoader.getResources("META-INF/lib.providers");
                while (providerEnum.hasMoreElements()) {
                    InputStream providerStream = null;
                    try {
                        URL url = providerEnum.nextElement();
                        providerStream = url.openStream();
                        XmlParser parser = new XmlParserImpl();
                        // Namespace processing is turned on before input is set, while the parser
                        // has not started reading.
                        parser.setFeature(
                                "http://xmlpull.org/v1/doc/features.html#process-namespaces",
                                true);
                        parser.setInput(providerStream,"UTF-8");
                        // Event codes follow the existing comments: 2 is a start tag and 1 is end
                        // of document.
                        int eventType = parser.getEventType();
                        do {
                            // start tag
                            if (eventType == 2) {
                                if (parser.getName().equals("iqProvider")) {
                                    // This fixed sequence assumes the children elementName,
                                    // namespace and className come in that order, with exactly one
                                    // text event between tags. Any other layout reads the wrong
                                    // fields.
                                    parser.next();
                                    parser.next();
                                    String elementName = parser.nextText();
                                    parser.next();
                                    parser.next();
                                    String namespace = parser.nextText();
                                    parser.next();
                                    parser.next();
                                    String className = parser.nextText();
                                    // Only add the provider for the namespace if one isn't
                                    // already registered.
                                    String key = getKey(elementName, namespace);
                                    // The first definition found wins, so earlier files and the
                                    // class's own loader take precedence. Providers added later
                                    // through addIQProvider still override.
                                    if (!iqProviders.containsKey(key)) {
                                        try {
                                            Class<?> providerClass = Class.forName(className);
                                            // A provider is instantiated through its no-arg
                                            // constructor, while an IQ subclass is stored as its
                                            // Class. A class of any other type is skipped without
                                            // a log entry.
                                            if (IQProvider.class.isAssignableFrom(providerClass)) {
                                                iqProviders.put(key, providerClass.newInstance());
                                            } else if (IQ.class.isAssignableFrom(providerClass)){
                                                iqProviders.put(key,providerClass);
                                            }
                                        }
                                        catch (ClassNotFoundException cnfe) {
                                            // Only a missing class is caught here. An
                                            // instantiation failure escapes to the outer catch and
                                            // ends the whole scan.
                                            LOG.traceErrError(LogModule.XMPP,cnfe);
                                        }
                                    }
                                }
                                else if (parser.getName().equals("extensionProvider")) {
                                    // Same fixed child order and layout as for iqProvider.
                                    parser.next();
                                    parser.next();
                                    String elementName = parser.nextText();
                                    parser.next();
                                    parser.next();
                                    String namespace = parser.nextText();
                                    parser.next();
                                    parser.next();
                                    String className = parser.nextText();
                                    // Only add the provider for the namespace if one isn't
                                    // already registered.
                                    String key = getKey(elementName, namespace);
                                    if (!extensionProviders.containsKey(key)) {
                                        try {
                                            Class<?> providerClass = Class.forName(className);
                                            if (ExtensionProvider.class.isAssignableFrom(providerClass)) {
                                                extensionProviders.put(key, providerClass.newInstance());
                                            }
                                            else if (ExtensionElement.class.isAssignableFrom(providerClass)){
                                                extensionProviders.put(key, providerClass);
                                            }
                                        }
                                        catch (ClassNotFoundException cnfe) {
                                            LOG.traceErrError(LogModule.XMPP,cnfe);
                                        }
                                    }
                                }
                            }
                            eventType = parser.next();
                        }
                        // until end of document
                        while (eventType != 1);
                    }
                    finally {
                        try {
                            // If openStream failed, the stream is null and the resulting exception
                            // is swallowed here as well.
                            providerStream.close();
                        }
                        catch (Exception e) {
                            // Ignore failures while closing the stream.
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any other failure stops the scan of the remaining files and loaders. Providers
            // already registered are kept.
            LOG.traceErrError(LogModule.XMPP,e);
        }
        // The built-ins are registered only when no IQ provider came from the files. A single
        // file-defined IQ provider therefore suppresses all of them, including the extension
        // providers.
        if (iqProviders.size() == 0) {
            addIQProvider("query","jabber:iq:private",new PrivateDataProvider());
            addIQProvider("vCard", "vcard-temp", new VCard());
            addIQProvider("query","jabber:iq:time",new TimeIQProvider());

            addExtensionProvider("x","jabber:x:roster",new RosterExtension());

            addIQProvider("x","http://jabber.org/protocol/muc#owner",new MucOwner());

            addExtensionProvider("x","jabber:x:data",new DataForm());
            addExtensionProvider("x","http://jabber.org/protocol/muc#user",new MucUser());
            addExtensionProvider("x","jabber:x:event",new MessageEvent());
            addExtensionProvider("html","http://jabber.org/protocol/xhtml-im", new XhtmlIM());

            addIQProvider("query","http://jabber.org/protocol/disco#items", new DiscoItems());
            addIQProvider("query","http://jabber.org/protocol/disco#info", new DiscoInfo());
            
            addIQProvider("mailbox", "google:mail:notify", new MailboxProvider());
            // This notification carries no payload, so it only needs an empty IQ.
            addIQProvider("new-mail", "google:mail:notify", new EmptyIQProvider());
            addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest());
            addExtensionProvider("offline", "http://jabber.org/protocol/offline",new OfflineMessageItemProvider());
            addIQProvider("query", "jabber:iq:last", new TimeIQProvider());

            addIQProvider("query", "jabber:iq:search",new SearchProvider());

            addIQProvider("si", "http://jabber.org/protocol/si", new StreamInitiation());

            addIQProvider("query", "http://jabber.org/protocol/bytestreams", new BytestreamsProvider());

            addExtensionProvider("open", "http://jabber.org/protocol/ibb", new IBBOpenProvider());

            // Jabber Privacy
            addIQProvider("query", "jabber:iq:privacy", new QueryUpdateException());

        }
    }

    /**
     * Returns the registered IQ provider based on the name and namespace of the sub-element, or
     * <tt>null</tt> if none was found.
     *
     * @param name      the name of the provider to return
     * @param namespace the namespace of the provider to return
     * @return the IQ provider or null when there is no registered provider for the namespace
     */
    public Object getIQProvider(String name, String namespace) {
        // Returns null for an unregistered key. The value may be a Class instead of an IQProvider.
        String key = getKey(name, namespace);
        return iqProviders.get(key);
    }

    /**
     * Returns the registered IQ providers, each an instance of either
     * java.lang.Class or IQProvider.
     *
     * @return the unmodifiable collection of available IQ providers
     */
    public Collection<Object> getIQProviders() {
        // This is a read-only view over the live map, so later adds and removes show through it.
        return Collections.unmodifiableCollection(iqProviders.values());
    }

    /**
     * Adds an IQ provider with the specified element name and namespace. The provider will override any
     * providers loaded through the classpath scan.
     *
     * @param elementName the XML element name.
     * @param namespace   the XML namespace.
     * @param provider    the IQProvider instance or Class (must extend IQ.class) to parse the IQ object.
     */
    public void addIQProvider(String elementName, String namespace, Object provider) {
        // A Class is accepted only if it extends IQ. Any other value throws, and an existing entry
        // under the same key is replaced.
        if (!(provider instanceof IQProvider) && !(provider instanceof Class && IQ.class.isAssignableFrom((Class<?>) provider))) {
            throw new IllegalArgumentException("Provider must be an IQProvider or a Class instance.");
        }
        String key = getKey(elementName, namespace);
        iqProviders.put(key, provider);
    }

    /**
     * Removes an IQ provider with the specified element name and namespace. 
     * <p/>
     *
     * @param elementName the XML element name.
     * @param namespace   the XML namespace.
     */
    public void removeIQProvider(String elementName, String namespace) {
        String key = getKey(elementName, namespace);
        iqProviders.remove(key);
    }

    /**
     * Returns the registered extension provider based on the name and namespace of the sub-element,
     * or <tt>null</tt> if none was found.
     *
     * @param elementName the name of the provider to return.
     * @param namespace   the namespace of the provider to return.
     * @return the extension provider or null when there is no registered provider for the namespace.
     */
    public Object getExtensionProvider(String elementName, String namespace) {
        String key = getKey(elementName, namespace);
        return extensionProviders.get(key);
    }

    /**
     * Adds an extension provider with the specified element name and namespace. The provider will override any
     * providers loaded through the classpath scan.
     *
     * @param elementName the XML element name.
     * @param namespace   the XML namespace.
     * @param provider    the extension provider.
     */
    public void addExtensionProvider(String elementName, String namespace, Object provider) {
        // Unlike the loader, this accepts any Class without checking that it extends
        // ExtensionElement.
        if (!(provider instanceof ExtensionProvider) && !(provider instanceof Class)) {
            throw new IllegalArgumentException("Provider must be a " +
                    "PacketExtensionProvider or a Class instance.");
        }
        String key = getKey(elementName, namespace);

        extensionProviders.put(key, provider);
    }

    /**
     * Removes an extension provider with the specified element name and namespace.
     * <p/>
     *
     * @param elementName the XML element name.
     * @param namespace   the XML namespace.
     */
    public void removeExtensionProvider(String elementName, String namespace) {
        String key = getKey(elementName, namespace);
        extensionProviders.remove(key);
    }

    /**
     * Returns the registered extension providers.
     *
     * @return the unmodifiable collection of extension providers
     */
    public Collection<Object> getExtensionProviders() {
        return Collections.unmodifiableCollection(extensionProviders.values());
    }

    /**
     * Key example: ("query", "jabber:iq:time") gives "<query/><jabber:iq:time/>". A null part
     * becomes the text "null".
     */
    private String getKey(String name, String namespace) {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(name).append("/><").append(namespace).append("/>");
        return buf.toString();
    }

    /**
     * The class's own loader comes first, then the context loader, and nulls are dropped. If both
     * are the same loader, its files are read twice, but the containsKey checks make the second
     * pass add nothing.
     */
    private ClassLoader[] getClassLoaders() {
        ClassLoader[] classLoaders = new ClassLoader[2];
        classLoaders[0] = ProviderManager.class.getClassLoader();
        classLoaders[1] = Thread.currentThread().getContextClassLoader();
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        for (ClassLoader classLoader : classLoaders) {
            if (classLoader != null) {
                loaders.add(classLoader);
            }
        }
        return loaders.toArray(new ClassLoader[loaders.size()]);
    }

    /**
     * Scanning happens during construction, so every instance is populated before it is used.
     */
    private ProviderManager() {
        loadProviders();
    }
}
