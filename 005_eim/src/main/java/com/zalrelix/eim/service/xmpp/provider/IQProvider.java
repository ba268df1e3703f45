package com.zalrelix.eim.service.xmpp.provider;

import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.util.position.XmlParser;

/**
 * Defines a protocol for parsing custom XMPP IQ packets from their underlying XML representation,
 * using a streaming pull parser.
 *
 * @see ProviderManager#addIQProvider(String, String, Object)
 */
public interface IQProvider {

    /**
     * Parse an IQ element from the provided parser, returning a constructed IQ object.
     *
     * @param parser an XML parser.
     * @return a new IQ instance.
     * @throws Exception if a parsing exception occurs.
     */
    public IQ parse(XmlParser parser) throws Exception;
}
