/*
 * Keeps the client's current list of external accounts and compares it with an account list
 * received as XML. Entries come in through addEim and replaceEim, are found by mid, and are
 * written out together inside an external element by toXml. diffEims parses the protocol elements
 * of incoming XML into RedirectEIM objects and sorts them into add, remove and change lists using
 * RedirectEIM.equals and hasChanges. Public methods are synchronized on the instance, and the
 * private helpers rely on being called from them.
 */
package qnext.client.redirect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.request.XmlUtils;

public class RedirectEimList {

    protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);
    /**
     * Raw list of RedirectEIM, guarded by this object's lock.
     */
    private List eims = new ArrayList();

    public synchronized void addEim(RedirectEIM net) {
        logger.info("adding eim from server : " + net);
        eims.add(net);
    }

    /**
     * Drops the entry with the same mid and appends net, which must have a non-null mid; when no
     * entry matches, findEimByMid yields null and net is simply appended next to the existing
     * entries.
     */
    public synchronized void replaceEim(RedirectEIM net) {
        logger.info("replacing eim from server : " + net);
        RedirectEIM old = findEimByMid(net.getMid().intValue());
        eims.remove(old);
        eims.add(net);
    }

    /**
     * Linear search returning the first entry whose mid equals the argument, skipping entries
     * without a mid; null means no match. It takes no lock itself, so it must only be called under
     * the lock.
     */
    private RedirectEIM findEimByMid(int mid) {
        logger.info("searching for eim in list : " + mid);
        for (Iterator iterator = eims.iterator(); iterator.hasNext();) {
            RedirectEIM e = (RedirectEIM) iterator.next();

            if (e.getMid() != null && e.getMid().intValue() == mid) {
                logger.info("found eim " + e);
                return e;
            }
        }
        return null;
    }


    /**
     * Returns the removed entry, or null when no entry has that mid.
     */
    public synchronized RedirectEIM removeEimByMid(int mid) {
        logger.info("removing eim by mid : " + mid);
        RedirectEIM e = findEimByMid(mid);

        logger.info("removing eim " + e);
        eims.remove(e);
        return e;
    }

    public synchronized String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<external>");

        for (Iterator iterator = eims.iterator(); iterator.hasNext();) {
            RedirectEIM e = (RedirectEIM) iterator.next();
            String xml = e.toXml();

            logger.info("converted eim to xml : " + e);
            sb.append(xml);
        }

        sb.append("</external>");
        return sb.toString();
    }

    /**
     * Turns every protocol element below the document's first node, at any depth, into a
     * RedirectEIM. Any parse or conversion failure is printed and yields null, which diffEims
     * treats as nothing to change.
     */
    private List parseEims(String xml) {
        List results = new ArrayList();

        try {
            Document d = XmlUtils.parseXml(xml);
            Element root = (Element) d.getFirstChild();
            NodeList list = root.getElementsByTagName("protocol");

            if (list != null && list.getLength() > 0) {
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    RedirectEIM eim = new RedirectEIM(e);
                    results.add(eim);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return results;
    }

    /**
     * Returns the XML re-serialised without the external element that XmlUtils.findElement locates
     * under the root; on any failure the input string is returned untouched.
     */
    public synchronized String stripExternal(String xml) {
        try {
            Document d = XmlUtils.parseXml(xml);
            Element root = (Element) d.getFirstChild();

            Element ext = XmlUtils.findElement(root, "external");

            if (ext != null) {
                root.removeChild(ext);
            }

            return XmlUtils.toXmlString(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    // Compares the accounts in the given XML with the current list.
    public synchronized Map diffEims(String xml) {
        List theirEims = parseEims(xml);

        // An unparseable document produces three empty lists, so callers never find a missing key.
        if (theirEims == null) {
            Map unchanged = new HashMap();
            unchanged.put("add", new ArrayList());
            unchanged.put("remove", new ArrayList());
            unchanged.put("change", new ArrayList());
            return unchanged;
        }

        // Our entries with no equal entry in theirs are to be removed; contains relies on
        // RedirectEIM.equals.
        List removeList = new ArrayList();
        for (int i = 0; i < eims.size(); i++) {
            RedirectEIM ours = (RedirectEIM) eims.get(i);

            if (theirEims.contains(ours) == false) {
                removeList.add(ours);
            }
        }

        // Their entries with no equal entry in ours are new.
        List addList = new ArrayList();
        for (int i = 0; i < theirEims.size(); i++) {
            RedirectEIM theirs = (RedirectEIM) theirEims.get(i);

            if (eims.contains(theirs) == false) {
                addList.add(theirs);
            }
        }

        // Every pair is tried, so one of their entries is listed once for each matching entry of
        // ours; hasChanges is false for pairs that are not equal.
        List changeList = new ArrayList();
        for (int j = 0; j < theirEims.size(); j++) {
            RedirectEIM theirs = (RedirectEIM) theirEims.get(j);
            for (int i = 0; i < eims.size(); i++) {
                RedirectEIM ours = (RedirectEIM) eims.get(i);

                if (ours.hasChanges(theirs) == true) {
                    changeList.add(theirs);
                }
            }
        }

        Map result = new HashMap();
        result.put("add", addList);
        result.put("remove", removeList);
        result.put("change", changeList);
        return result;
    }
}
