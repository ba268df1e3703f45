/*
 * Turns outgoing action packets into an XML Session document, and turns server XML responses back
 * into inbound packets. On encode, a Session element carries the channel, the secret or client
 * hash, the session id and the counters. For client posts it also holds a Ymsg element whose text
 * lists each key and value followed by "^$". decodeList feeds SAX events into a PacketBuilder,
 * which tracks open elements and turns each closed Ymsg into an InboundPacket. Parsing stops when
 * the top-level element closes. The codec keeps state across calls, and all of it feeds the hash
 * of later packets, so an AUTH_GETKEY packet should be encoded first. That state is the secret
 * made on AUTH_GETKEY, the session id and server sequence number from decoded responses, and a
 * counter advanced on each encode.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.codec.xml.IXmlWriter;
import com.zalrelix.commonutil.codec.xml.XmlSaxUtil;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.util.Sha1Util;
import com.zalrelix.eim.util.EIMStringUtil;
import com.zalrelix.eim.util.position.PositionException;
import com.zalrelix.eim.util.position.XmlParser;
import com.zalrelix.eim.util.stream.RecordingInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
    Yahoo IM protocol: codec to support XML format
 */
final class YimXmlCodec extends PacketCodec {

    /**
     * Turns on the warning logs for unknown tags, attributes, text and nodes; the detailed packet
     * traces check logCodecPackets directly.
     */
    private static final boolean debugEnabled = logCodecPackets || SessionEvent.logParse;

    private static final boolean verbose = false;
    private static final boolean trace = false && verbose;

    private static final String SESSION_TAG = "Session";
    private static final String PAYLOAD_ATTR = "Payload";
    private static final String CHANNEL_ATTR = "Channel";
    private static final String SECRET_ATTR = "Secret";
    private static final String CLIENT_HASH_ATTR = "ClientHash";
    private static final String SESSION_ID_ATTR = "SessionId";
    private static final String CLIENT_COUNTER_ATTR = "ClientCounter";
    private static final String CLIENT_SEQNO_ATTR = "ClientSeqno";
    private static final String SERVER_SEQNO_ATTR = "ServerSeqno";
    private static final String SERVER_IP_ATTR = "ServerIP";
    private static final String YMSG_TAG = "Ymsg";
    private static final String COMMAND_ATTR = "Command";
    private static final String STATUS_ATTR = "Status";
    private static final String VERSION_ATTR = "Version";
    private static final String VENDOR_ID_ATTR = "VendorId";

    private static final String YES = "yes";
    private static final String NO = "no";

    private static final String CLIENT_POST = "ClientPost";
    private static final String SERVER_POST = "ServerPost";

    private static final String ERROR_TAG = "Error";

    /**
     * A two-character terminator written after every key and every value in Ymsg text; parsePairs
     * splits on the same two characters.
     */
    private static final char[] ESCAPE_CHARS = "^$".toCharArray();

    /**
     * 0 means no secret yet. It is set whenever an AUTH_GETKEY packet is encoded and then goes
     * into every later client hash.
     */
    private long secret = 0;
    /**
     * Stays -1 until a response carries ServerSeqno; only values of 0 or more are sent back on
     * server-channel posts.
     */
    private int serverSeqno = -1;
    /**
     * Advanced after each successful encode, so the first packet goes out with counter 0.
     */
    private int clientCounter = 0;
    /**
     * Holds the SessionId of the latest response that had one. While it is null, SessionId is left
     * out of the Session element.
     */
    private String sessionId = null;

    YimXmlCodec(final ClientSettings settings) {

        super(settings);
    }

    /**
     * Parses one response body, which may hold several Ymsg packets. A server Error document is
     * rethrown as IOException with the recorded response text, and SAX failures become
     * TransportException. A response without a Session element makes getPackets throw
     * TransportException.
     */
    @Override
    public List<InboundPacket> decodeList(final InputStream inputStream) throws IOException, TransportException {

        try {

            // response is recorded to report server errors
            final RecordingInputStream httpInputStream = new RecordingInputStream(inputStream, new ByteArrayOutputStream(512));

            final InputStreamReader reader = new InputStreamReader(httpInputStream, "UTF-8");
            final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // server responses never need external entities
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final SAXParser parser = parserFactory.newSAXParser();
            final InputSource input = new InputSource(reader);

            final SaxHandler handler = new SaxHandler();

            // SaxHandler throws StopParseException as soon as the top-level element closes, so
            // nothing after it is read. Reaching that exception is the normal way out, so it is
            // swallowed.
            try {
                parser.parse(input, handler);
            }
            catch(StopParseException e) {
                // done, ready result server packets into memory
            }

            final PacketBuilder packetBuilder = handler.getPacketBuilder();

            // Checked before the session id and sequence number are copied, so an error response
            // leaves the codec's state unchanged.
            if (packetBuilder.hasError()) {

                final byte responseBytes[] = ((ByteArrayOutputStream) httpInputStream.getRecorder()).toByteArray();

                throw new IOException("Server returns error response: " + EIMStringUtil.utf8String(responseBytes));
            }

            // useful properties in any case
            if (null != packetBuilder.getSessionUid()) {
                // A response without SessionId keeps the earlier value; likewise ServerSeqno below
                // replaces the stored value only when it was present.
                sessionId = packetBuilder.getSessionUid();
            }
            if (-1 != packetBuilder.getCommand()) {
                serverSeqno = packetBuilder.getCommand();
            }

            // success point
            return packetBuilder.getPackets();
        }
        catch(UnsupportedEncodingException e)  {

            throw new RuntimeException(e);  // should not occur
        }
        catch(SAXException e) {

            // Also covers tag mismatches and a missing Command raised by PacketBuilder, and parse
            // errors rethrown by SaxHandler.error.
            throw new TransportException(e);  // server/connection error
        }
        catch(ParserConfigurationException e) {

            throw new TransportException(e);
        }
    }

    @Override
    public InboundPacket decode(final InputStream inputStream) throws IOException, TransportException {

        // This codec decodes only through decodeList, since one response can yield several
        // packets.
        throw new IllegalStateException("Incorrect usage");
    }

    /**
     * Writes one packet as a UTF-8 XML document and only then advances clientCounter. The hash and
     * counter attributes therefore use the value from before the increment. A SAXException leaves
     * the counter unchanged.
     */
    @Override
    public final byte[] encode(final ActionPacket outgoing) {

        try {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            final OutputStreamWriter writer = new OutputStreamWriter(byteStream, "UTF-8");
            final IXmlWriter xmlWriter = XmlSaxUtil.createWriterOpt(writer);

            xmlWriter.startDocument();
            writeSession(xmlWriter, outgoing);
            xmlWriter.endDocument();

            // count session packet
            clientCounter++;

            return byteStream.toByteArray();
        }
        catch(UnsupportedEncodingException e) {

            throw new IllegalStateException(e);    // should not occur
        }
        catch(SAXException e) {

            logger.traceWarnError(LogModule.YIM_PROTO, e);

            throw new IllegalStateException(e);    // should not occur
        }
    }

    /**
     * Every action except KEEP_ALIVE and IDLE is a client post, sent with Payload=yes,
     * Channel=ClientPost, ClientSeqno equal to the counter and a Ymsg child. KEEP_ALIVE and IDLE
     * send an empty Session element on the ServerPost channel, with ServerSeqno once one is known.
     */
    private final void writeSession(final IXmlWriter xmlWriter, final ActionPacket outgoing) throws SAXException {

        final boolean clientPost = MessageType.KEEP_ALIVE != outgoing.getAction() && MessageType.IDLE != outgoing.getAction();
        final AttributesImpl attrs = new AttributesImpl();

        // payload
        addAttribute(attrs, PAYLOAD_ATTR, clientPost ? YES : NO);

        // channel
        final String channel = clientPost ? CLIENT_POST : SERVER_POST;
        addAttribute(attrs, CHANNEL_ATTR, channel);

        // secret / hash
        if (MessageType.AUTH_GETKEY == outgoing.getAction()) {

            // A warning is logged, but the earlier secret is still replaced below.
            if (0 != secret) {
                logger.traceWarn(LogModule.YIM_CONN, "Init key already generated");
            }

            // init key step
            secret = newKeySeed();

            final String encodedSecret = encodeSecret(secret);

            if (ProtocolSession.connTraceEnabled) {
                logger.traceInfo(LogModule.YIM_CONN, "Generate secret");
            }

            // secret in packet 
            addAttribute(attrs, SECRET_ATTR, encodedSecret);
        }
        else {

            // With no secret yet the hash is still computed, using 0 as the secret.
            if (0 == secret) {
                logger.traceWarn(LogModule.YIM_PROTO, "Init key not generated");
            }

            // normal session step
            addAttribute(attrs, CLIENT_HASH_ATTR, clientHash(clientCounter, sessionId, secret, channel));

            if (null != sessionId) {
                addAttribute(attrs, SESSION_ID_ATTR, sessionId);
            }
        }

        // client counter
        addIntAttribute(attrs, CLIENT_COUNTER_ATTR, clientCounter);

        // client/server seq.number
        if (clientPost) {
            addIntAttribute(attrs, CLIENT_SEQNO_ATTR, clientCounter);   // sequence number equal counter
        }
        else if (0 <= serverSeqno) {
            // Left out while serverSeqno is still -1, for example on a keep-alive sent before any
            // response.
            addIntAttribute(attrs, SERVER_SEQNO_ATTR, serverSeqno);
        }

        // write tag
        xmlWriter.startElement(SESSION_TAG, attrs);

        // Server posts carry no Ymsg body, so keep-alive and idle packets send none of their
        // pairs.
        if (clientPost) {

            writeYmsg(xmlWriter, outgoing);
        }

        // close tag
        xmlWriter.endElement(SESSION_TAG);
    }

    /**
     * Header attributes are the action and status codes, the protocol version from PacketCodec, a
     * VendorId of 0 and the packet's session number as text. The pair text forms the element body.
     */
    private final void writeYmsg(final IXmlWriter xmlWriter, final ActionPacket outgoing) 
        throws SAXException {

        final AttributesImpl attrs = new AttributesImpl();

        addIntAttribute(attrs, COMMAND_ATTR, outgoing.getAction().getCode());
        addIntAttribute(attrs, STATUS_ATTR, outgoing.getStatus().getCode());
        addIntAttribute(attrs, VERSION_ATTR, protocolVersion);
        addIntAttribute(attrs, VENDOR_ID_ATTR, 0);
        addAttribute(attrs, SESSION_ID_ATTR, String.valueOf(outgoing.getSession()));

        xmlWriter.startElement(YMSG_TAG, attrs);
        writeEntries(xmlWriter, outgoing.getPairs());
        xmlWriter.endElement(YMSG_TAG);
    }

    /**
     * Pairs are written in enumeration order; on decode, parsePairs reads each key back as a
     * decimal integer.
     */
    private void writeEntries(final IXmlWriter xmlWriter, final Enumeration pairs) throws SAXException {

        while (pairs.hasMoreElements()) {

            final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();

            // key 24 is not written
            if (24 != pair.getKey()) {

                writeElement(xmlWriter, pair.getKeyText(), pair.getValue());
            }
        }
    }

    /**
     * Emits key, terminator, value, terminator as character data; for example, pair 5 with value
     * abc gives 5^$abc^$. A key or value containing ^$ would be split there by parsePairs.
     */
    private void writeElement(final IXmlWriter xmlWriter, final String key, final String value) throws SAXException {

        xmlWriter.characters(key);
        xmlWriter.characters(ESCAPE_CHARS, 0, ESCAPE_CHARS.length);
        xmlWriter.characters(value);
        xmlWriter.characters(ESCAPE_CHARS, 0, ESCAPE_CHARS.length);
    }

    /**
     * Passes to Sha1Util.sha1HexOfText the counter, session id, secret and channel name joined
     * with no separators. For example, counter 2, session id s-9, secret 123 and ClientPost give
     * the text 2s-9123ClientPost. A null sessionId contributes the text null.
     */
    private static final String clientHash(final int clientCounter, final String sessionId, final long sessionSecret, final String channel) {

        final String hash = Sha1Util.sha1HexOfText(clientCounter+sessionId+sessionSecret+channel);

        if (logCodecPackets) {
            debugLog("Generate client hash: "+clientCounter+' '+sessionId+' '+channel+": "+hash);
        }

        return hash;
    }

    /**
     * Draws a value from 0 to 99999999; a draw of 0 counts as no secret in writeSession's checks.
     */
    private static final long newKeySeed() {

        // init key seed
        return new SecureRandom().nextInt(100000000);
    }

    /**
     * Puts the character 3 before each decimal digit, so 4071 becomes 34303731.
     */
    private static final String encodeSecret(final long secret) {

        final StringBuilder encodedSecret = new StringBuilder(16);
        final String secretStr = String.valueOf(secret);
        int index = 0;

        while (index < secretStr.length()) {

            encodedSecret.append('3').append(secretStr.charAt(index++));
        }

        return encodedSecret.toString();
    }

    /**
     * Uses an empty namespace URI, the name as both local and qualified name, and type CDATA.
     */
    private static void addAttribute(final AttributesImpl attrs, final String name, final String value) {

        attrs.addAttribute("", name, name, "CDATA", value);
    }

    private static void addIntAttribute(final AttributesImpl attrs, final String name, final int value) {

        addAttribute(attrs, name, String.valueOf(value));
    }

    /**
        Read parser events into object
    */
    private static final class NodeWalker {

        private final XmlParser parser;
        private final PacketBuilder builder;

        /**
         * Each walker owns a fresh builder, and builder.startDocument rejects a second start, so
         * one walker reads one document.
         */
        private NodeWalker(final XmlParser xmlParser) {

            parser = xmlParser;
            builder = new PacketBuilder();
        }

        /**
         * Drives the builder from XmlParser nodes: type 1 ends input, 2 opens an element, 3 closes
         * one and 4 is text. The loop also stops once endElement reports that the top-level tag
         * closed, so endDocument then runs with an empty stack.
         */
        void readNodes() throws IOException, PositionException, SAXException {

            int nodeType;
            boolean end = false;

            builder.startDocument();

            do {
                nodeType = parser.nextNode();
                switch(nodeType) {
                    case 1:
                        end = true;
                        break;

                    case 2: // open element

                        // convert node.
                        final String tagName = parser.getName();
                        final Attributes attrs = buildAttributes();

                        builder.startElement(tagName, attrs);
                        break;

                    case 3: // end element
                        end = builder.endElement(parser.getName());
                        break;

                    case 4: // text

                        final String text = parser.getText();

                        builder.addText(text);
                        break;

                        // Unknown node types are logged and skipped, and the loop goes on to the
                        // next node.
                        default:
                            if (debugEnabled) {
                                logger.traceWarn(LogModule.YIM_PROTO, "Unknown node: " + nodeType + " on: " + builder);
                            }
                }

            }
            while(false == end);

            builder.endDocument();
        }

        /**
         * Copies the XmlParser attributes into a SAX AttributesImpl, so PacketBuilder sees the
         * same form as it gets from SaxHandler.
         */
        private Attributes buildAttributes() {

            final int size = parser.getAttributeCount();
            final AttributesImpl attrs = new AttributesImpl();
            
            for(int loop = 0; loop < size; loop++) {

                final String attrName = parser.getAttributeName(loop);
                final String attrValue = parser.getAttributeValue(loop);

                addAttribute(attrs, attrName, attrValue);
            }

            return attrs;
        }

        PacketBuilder getPacketBuilder() { return builder; }
    }

    /**
     * Extends SAXException, so decodeList must catch it in the inner try before the general
     * SAXException handler would turn it into a TransportException.
     */
    private static final class StopParseException extends SAXException {

    }

    /**
     * Forwards SAX events to its own PacketBuilder. Warnings are only logged, while recoverable
     * errors are rethrown so malformed input fails.
     */
    private static final class SaxHandler extends DefaultHandler {

        private final PacketBuilder builder = new PacketBuilder();

        @Override
        public void warning(final SAXParseException e) throws SAXException {

            if (debugEnabled) {
                logger.traceWarnError(LogModule.YIM_PROTO, e);
            }
        }

        @Override
        public void error(final SAXParseException e) throws SAXException {

            throw e;
        }

        @Override
        public void startDocument() throws SAXException {

            builder.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {

            builder.endDocument();
        }

        @Override
        public void startElement(final String uri, final String localName, final String name, final Attributes attrs) throws SAXException {

            builder.startElement(name, attrs);
        }

        @Override
        public void endElement(final String uri, final String localName, final String name) throws SAXException {

            // True only when a top-level Session or Error element closes.
            final boolean end = builder.endElement(name);

            if (end) {

                // stop all after the 1st top-level tag
                throw new StopParseException();
            }
        }

        @Override
        public void characters(final char[] text, final int offset, final int length) throws SAXException {

             // SAX may split one text run over several calls; addText appends them, so the pieces
             // join.
             builder.addText(new String(text, offset, length));
        }

        public PacketBuilder getPacketBuilder() { return builder; }
    }

    /**
     * Builds packets from element events, keyed on the stack of open elements, with names compared
     * ignoring case. A Session start reads its attributes and starts the packet list, and a Ymsg
     * start inside it reads the header. Text inside Ymsg accumulates, and closing Ymsg parses that
     * text into pairs and appends an InboundPacket.
     */
    private static final class PacketBuilder {

        static final int DOCUMENT = 1;  // main document
        static final int SESSION = 2;   // Session tag
        static final int YMSG = 3;      // Ymsg tag
        static final int ERROR = 4;     // Error tag
        /**
         * Any other stack shape, including elements nested inside Ymsg or an unknown root element.
         */
        private static final int NONE = 0;

        /**
         * Null outside a document; startDocument creates it and endDocument clears it.
         */
        private Stack<String> elementStack = null;
        private int serverSeqno = -1;
        /**
         * Header from the latest Ymsg start tag; addPacket copies its fields together with the
         * parsed pairs.
         */
        private InboundPacket packet = null;
        /**
         * Ymsg text gathered across character callbacks; set back to null after each packet.
         */
        private StringBuilder text;
        private String sessionUid = null;
        /**
         * Null until a Session element opens; each Session start replaces the list.
         */
        private List<InboundPacket> packets = null;
        private boolean error = false;

        PacketBuilder() {

        }

        final List<InboundPacket> getPackets() throws TransportException {

            if (null == packets) {
                throw new TransportException("No message in packet");
            }

            return packets;
        }

        /**
         * Returns the ServerSeqno attribute, or -1 when no response attribute set it.
         */
        int getCommand() { return serverSeqno; }

        final String getSessionUid() { return sessionUid; }

        /**
         * 0 when the Session had no SessionId.
         */
        final long getSessionNumber() {

            return null != sessionUid ? parseSessionUid(sessionUid) : 0;
        }

        public boolean hasError() { return error; }

        /**
         * With a dash, the text after the first dash is parsed, so ab-42 gives the text 42.
         * Without one, a warning is logged and the whole text is parsed. 0 is passed to toLong as
         * the fallback.
         */
        private static final long parseSessionUid(final String sessionUid) {

            // last Uid number
            final long number;
            final int separator = sessionUid.indexOf('-');

            if (-1 != separator) {
                number = EIMStringUtil.toLong(sessionUid.substring(separator+1), 0L);
            }
            else {
                logger.traceWarn(LogModule.YIM_PROTO, "Cannot parse properly session UID: " + sessionUid);
                number = EIMStringUtil.toLong(sessionUid, 0L);
            }

            return number;
        }

        private static final boolean sameText(final String text1, final String text2) {

            return text1.equalsIgnoreCase(text2);
        }

        // use stack to find context
        private final int currentDepthType() {

            // Maps the stack to a context. An empty stack is DOCUMENT, a lone Session or Error is
            // SESSION or ERROR, and Session then Ymsg is YMSG.
            int depth = NONE;

            if (0 == elementStack.size()) {

                depth = DOCUMENT;
            }
            else if (1 == elementStack.size()) {

                if (sameText(elementStack.elementAt(0), SESSION_TAG)) {

                    depth = SESSION;
                }
                else if (sameText(elementStack.elementAt(0), ERROR_TAG)) {

                    depth = ERROR;
                }
            }
            else if (2 == elementStack.size()) {

                if (sameText(elementStack.elementAt(0), SESSION_TAG) &&
                        sameText(elementStack.elementAt(1), YMSG_TAG))
                {
                    depth = YMSG;
                }
            }

            return depth;
        }

        /**
            Document not ended even if parsing stopped
        */
         void startDocument() throws SAXException {

            if (null != elementStack) {

                throw new SAXException("Invalid start doc: " + this);
            }

            if (logCodecPackets) {

                debugLog(" >>>> Start doc");
            }

            elementStack = new Stack<String>();
            error = false;
         }

        /**
            Document not ended even if parsing stopped
        */
         void endDocument() throws SAXException {

            // The stack must exist and be empty, meaning every element was closed.
            if (false == (null != elementStack && 0 == elementStack.size())) {
                throw new SAXException("Invalid end doc: " + this);
            }

            if (logCodecPackets) {
                debugLog(" <<<< End doc");
            }

            elementStack = null;
         }

        final void startElement(final String name, final Attributes attrs) throws SAXException {

            if (logCodecPackets) {
                debugLog("--> " + name);
            }

            // Pushed first, so the depth type below describes the element just opened.
            elementStack.push(name);

            final int depthType = currentDepthType();

            if (SESSION == depthType) {
                readSessionAttributes(attrs);
                // Every packet later added needs this list; a Ymsg start is only recognised below
                // an open Session, so the list exists by then.
                packets = new LinkedList<InboundPacket>();
            }
            else if (YMSG == depthType) {
                readYmsgAttributes(attrs);
            }
            else if (ERROR == depthType) {

                // Once set, the error flag also silences the unknown-tag warnings for the rest of
                // the error document.
                error = true;
            }
            else if (false == error && debugEnabled) {

                logger.traceWarn(LogModule.YIM_PROTO, "Unknown start tag: '" + name + "' on: " + this);
            }
        }

        final boolean endElement(final String name) throws SAXException {

            // get type before pop tag
            final int depthType = currentDepthType();

            if (logCodecPackets) {
                debugLog("<-- " + name);
            }

            // A close tag that differs from the last open one, ignoring case, aborts the parse.
            final String expectedName = elementStack.pop();

            if (false == sameText(name, expectedName)) {

                throw new SAXException("Invalid end tag " + name + ". Expected: " + expectedName);
            }

            boolean done = false;

            if (SESSION == depthType || DOCUMENT == depthType || ERROR == depthType) {

                done = true;
            }
            else if (YMSG == depthType) {
                addPacket();
            }
            else if (false == error && debugEnabled) {

                // skipped tags
                logger.traceWarn(LogModule.YIM_PROTO, "Unknown end tag: " + name);
            }

            return done;
        }

        final void addText(final String text) {

            // Only text directly inside Ymsg is kept; text anywhere else is logged if it is not
            // blank.
            if (YMSG == currentDepthType()) {

                if (logCodecPackets) {

                    debugLog("Text: '" + text + '\'');
                }

                if (null == this.text) {
                    this.text = new StringBuilder();
                }

                this.text.append(text);
            }
            else if (debugEnabled && text.trim().length() > 0) {

                logger.traceWarn(LogModule.YIM_PROTO, "Unused text: '" + text + "' on: " + this);
            }
        }

        /**
         * Keeps SessionId and ServerSeqno and skips the other known attributes. A non-numeric
         * ServerSeqno is logged and leaves the earlier value in place.
         */
        private void readSessionAttributes(final Attributes attrs) {

            int loop = 0;
            String attrName, attrValue;
            final int max = attrs.getLength();

            while (loop < max) {

                try {
                    attrName = attrs.getQName(loop);
                    attrValue = attrs.getValue(loop);

                    if (sameText(attrName, SESSION_ID_ATTR)) {
                        sessionUid = attrValue;
                    }
                    else if (sameText(attrName, CHANNEL_ATTR)) {
                        // skip
                    }
                    else if (sameText(attrName, CLIENT_SEQNO_ATTR)) {
                        // skip
                    }
                    else if (sameText(attrName, SERVER_SEQNO_ATTR)) {

                        serverSeqno = Integer.parseInt(attrValue);
                    }
                    else if (sameText(attrName, PAYLOAD_ATTR)) {
                        // skip
                    }
                    else if (sameText(attrName, SERVER_IP_ATTR)) {
                        // skip
                    }
                    else if (debugEnabled) {
                        logger.traceWarn(LogModule.YIM_PROTO, "Unknown attribute: " + attrName + '=' + attrValue);
                    }
                }
                catch(NumberFormatException e) {

                    logger.traceWarnError(LogModule.YIM_PROTO, e);
                }

                loop++;
            }
        }

        /**
         * Command is required. A missing or non-numeric value leaves action null and raises a
         * SAXException. Status stays AVAILABLE when it is absent or PresenceState rejects its
         * code, and Version stays -1 when it is absent or not a number.
         */
        private final void readYmsgAttributes(final Attributes attrs) throws SAXException {

            int loop = 0;
            String attrName, attrValue;
            final int max = attrs.getLength();
            MessageType action = null;
            PresenceState status = PresenceState.AVAILABLE;
            int ymsgVersion = -1;

            while (loop < max) {
                attrName = attrs.getQName(loop);
                attrValue = attrs.getValue(loop);

                try {
                    if (sameText(attrName, COMMAND_ATTR)) {

                        action = MessageType.fromCode(Integer.parseInt(attrValue));
                    }
                    else if (sameText(attrName, STATUS_ATTR)) {

                        final int statusCode = Integer.parseInt(attrValue);

                        try {

                            status = PresenceState.fromCode(statusCode);
                        }
                        catch(TransportException e) {

                            logger.traceErrError(LogModule.YIM_PROTO, e);
                        }
                    }
                    else if (sameText(attrName, VERSION_ATTR)) {

                        ymsgVersion = Integer.parseInt(attrValue);
                    }
                    else if (sameText(attrName, VENDOR_ID_ATTR)) {

                        // skip
                    }
                    else if (debugEnabled) {
                        logger.traceWarn(LogModule.YIM_PROTO, "Unknown attribute: " + attrName + '=' + attrValue);
                    }
                }
                catch(NumberFormatException e) {

                    logger.traceWarnError(LogModule.YIM_PROTO, e);
                }

                loop++;
            }

            if (null == action) {

                throw new SAXException("Undefined action");
            }

            // initial packet info
            packet = new InboundPacket(getSessionNumber(), ymsgVersion, action, status, new YimPacket.PacketPairs(0));
        }

        /**
         * Clears the text after parsing it, so the next Ymsg starts empty, and builds a new packet
         * from the stored header.
         */
        private void addPacket() {

            final YimPacket.PacketPairs pairs = parsePairs(null != text ? text.toString() : "");

            text = null;

            final InboundPacket eimPacket = new InboundPacket(packet.getSession(), packet.getVersion(), packet.getAction(), packet.getStatus(), pairs);

            packets.add(eimPacket);
        }

        /**
         * Reads tokens that alternate key and value, each ending in ^$. Example: 1^$ab^$5^$cd^$
         * gives (1, ab) and (5, cd). Keys are trimmed and values are not. A value is kept even
         * when empty. A pair whose key is empty or not an integer is logged and dropped.
         */
        private YimPacket.PacketPairs parsePairs(final String text) {

            final YimPacket.PacketPairs pairs = YimPacket.createPairList(4);
            final int length = text.length();
            boolean isEscapePattern = false;
            String key = null;
            int endIndex = 0, startIndex = 0;

            for (int loop = 0; loop < length;) {

                final int codePoint = text.codePointAt(loop);

                loop++;

                boolean pairTerminated = false;

                if (isEscapePattern) {

                    // The terminator counts only when the character right after ^ is $; any other
                    // follower resets the state.
                    if (codePoint == ESCAPE_CHARS[1]) {

                        pairTerminated = true;
                    }

                    isEscapePattern = false;
                }
                else if (codePoint == ESCAPE_CHARS[0]) {

                    isEscapePattern = true;
                }

                if (pairTerminated) {

                    // loop already points past the $, so subtracting 2 drops both terminator
                    // characters from the token.
                    endIndex = loop - 2;

                    final String value = text.substring(startIndex, endIndex);
                    startIndex = loop;

                    if (null == key) {

                        key = value.trim();

                        if (logCodecPackets) {
                            debugLog("Found key: " + key);
                        }
                    }
                    else {

                        if (key.length() > 0) {
                            // add new pair even if value is empty
                            
                            if (logCodecPackets && value.length() <= 0) {
                                logProtoLine("Empty pair value for key: " + key);
                            }
                            
                            int _key;

                            try {
                                _key = Integer.parseInt(key);
                                pairs.addPair(_key, value);

                                if (logCodecPackets) {
                                    debugLog("Add pair: " + key + "=" + value);
                                }
                            }
                            catch(NumberFormatException e) {
                                logger.traceErrError(LogModule.YIM_PROTO, e);
                            }
                        }
                        else {
                            logProtoLine("Malformed pair key: " + key + "=" + value);
                        }

                        // Resetting the key makes the next token a key again.
                        key = null;
                    }
                }
            }

            // An odd number of tokens leaves a key with no value, which is logged and dropped.
            if (null != key) {

                logProtoLine("Unused package key: " + key);
            }

            return pairs;
        }

        @Override
        public String toString() {
            // Shows the open-element stack, which is what the log messages above print with on:.
            return DbgEx.toString(null, elementStack, 0);
        }
    }
}
