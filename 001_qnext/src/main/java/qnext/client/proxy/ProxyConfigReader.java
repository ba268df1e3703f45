/*
 * Parses an XML file with DOM and copies any values it finds under the root's connection, mask and
 * proxy children into the ProxySettings singleton. The child, text and number helpers each return
 * null for a missing parent or a bad value, so a missing element at any level simply leaves that
 * setting unchanged. Any exception ends the load with false, but settings already applied by then
 * stay applied.
 */
package qnext.client.proxy;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads proxy.xml (as ProxySettings.saveConfig writes it) into the proxy settings.
 */
public class ProxyConfigReader
{
    /**
     * Applies the file's settings. False when there is no file or it cannot be read, so the
     * settings are still to be found.
     */
    public boolean load(String path)
    {
        // isFile is false both for a missing path and for a directory.
        File file = new File(path);
        if (!file.isFile())
            return false;
        try
        {
            // Malformed XML throws here, before any setter runs, and ends in the catch below.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            ProxySettings settings = ProxySettings.getInstance();

            Element connection = child(root, "connection");
            if (connection != null)
            {
                String configure = text(connection, "configure");
                // Boolean.valueOf gives true only for "true" in any letter case; "yes", "1" or an
                // empty element give false.
                if (configure != null) settings.setEnabled(Boolean.valueOf(configure).booleanValue());
                Integer upnp = number(text(connection, "upnp"));
                if (upnp != null) settings.setUpnpMode(upnp.intValue());
                // When there is no static element, child(null, ...) returns null and both port
                // lookups below yield null, so neither port is set.
                Element ports = child(child(connection, "static"), "port");
                Integer tcp = number(text(ports, "tcp"));
                if (tcp != null) settings.setTcpPort(tcp.intValue());
                Integer udp = number(text(ports, "udp"));
                if (udp != null) settings.setUdpPort(udp.intValue());
                String monitor = text(child(connection, "http"), "monitor");
                if (monitor != null) settings.setMonitorEnabled(Boolean.valueOf(monitor).booleanValue());
                Integer outgoing = number(text(connection, "outgoing"));
                // The outgoing value goes to the monitor port setter.
                if (outgoing != null) settings.setMonitorPort(outgoing.intValue());
            }

            Element mask = child(root, "mask");
            if (mask != null)
            {
                String local = text(mask, "local");
                if (local != null) settings.setLocalMask(local);
                String external = text(mask, "external");
                if (external != null) settings.setExternalMask(external);
            }

            Element proxy = child(root, "proxy");
            if (proxy != null)
            {
                Integer type = number(text(proxy, "type"));
                if (type != null) settings.setProxyType(type.intValue());
                String active = text(proxy, "active");
                if (active != null) settings.setProxyActive(Boolean.valueOf(active).booleanValue());
                String host = text(proxy, "host");
                if (host != null) settings.setHost(host);
                Integer port = number(text(proxy, "port"));
                if (port != null) settings.setPort(port.intValue());
                String authenticate = text(proxy, "authenticate");
                if (authenticate != null) settings.setAuthenticate(Boolean.valueOf(authenticate).booleanValue());
                String username = text(proxy, "username");
                if (username != null) settings.setUsername(username);
                String password = text(proxy, "password");
                // An empty password element is skipped, so it does not clear a password already
                // set; a non-empty value is passed on as it appears in the file.
                if (password != null && password.length() > 0) settings.setEncodedPassword(password);
                String ntlmHost = text(child(proxy, "ntlm"), "host");
                if (ntlmHost != null) settings.setNtlmHost(ntlmHost);
            }
            // Also true when the root has none of the three sections, in which case nothing
            // changes.
            return true;
        }
        catch (Exception e)
        {
            // Setters called before the failure are not undone.
            return false;
        }
    }

    /**
     * Searches direct children only, not deeper descendants, and returns the first element with
     * that tag in document order; text and comment nodes fail the instanceof test and are skipped.
     */
    private static Element child(Element parent, String name)
    {
        if (parent == null)
            return null;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(name))
                return (Element) node;
        }
        return null;
    }

    private static String text(Element parent, String name)
    {
        Element e = child(parent, name);
        // The text is trimmed, so "  8080\n" becomes "8080", and an element with no text gives ""
        // rather than null.
        return (e == null) ? null : e.getTextContent().trim();
    }

    private static Integer number(String text)
    {
        try
        {
            // "8080" gives 8080; "", "80a" or a value outside the int range throws
            // NumberFormatException, which becomes null so that setting is left as it was.
            return (text == null) ? null : Integer.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
