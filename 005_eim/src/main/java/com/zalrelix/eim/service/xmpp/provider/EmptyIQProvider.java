package com.zalrelix.eim.service.xmpp.provider;

import com.zalrelix.eim.service.xmpp.chat.error.EmptyIQ;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.util.position.XmlParser;

/**
 * Returns an empty IQ packet, e.g. for the "new-mail" notification.
 */
public class EmptyIQProvider implements IQProvider {

    @Override
    public IQ parse(XmlParser parser) throws Exception {
        EmptyIQ iq = new EmptyIQ();

        boolean done = false;
        // Stops at the first end tag, which for a childless element is its own closing tag. Any
        // content is discarded.
        while (!done) {
            int eventType = parser.next();
            // start tag
            if (eventType == 2) {
                // Do nothing
            }
            // end tag
            else if (eventType == 3) {
                done = true;
            }
        }

        return iq;
    }
}
