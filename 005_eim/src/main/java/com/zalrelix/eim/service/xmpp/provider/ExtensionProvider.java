package com.zalrelix.eim.service.xmpp.provider;

import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.util.position.XmlParser;

/**
 * Parses one extension element from the parser's current position. ProviderManager stores
 * instances of this type or Class objects in their place.
 */
public interface ExtensionProvider {
    /**
     * Creates a new extension element instance from the XML parser.
     *  
     * @param parser the XML parser.
     * @return a new extension element instance.
     * @throws Exception if a parsing error occurs.
     */
    public ExtensionElement parse(XmlParser parser) throws Exception;
}
