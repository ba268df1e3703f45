package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Loads animated devils through their gallery. The icon server gives, for a devil id, the address
 * of the gallery that holds it; the gallery is a text with one "id url" pair a line, and the url
 * is where the picture data of that id is. Picture data already fetched is kept by id.
 */
abstract class AbstractAnimatedDevilsGallery implements AnimatedDevilLoader {

    protected static final boolean debugLog = EIMLogger.getInstance().getTagFlag("OscarLogEventAnimatedDevil", false);

    /**
     * Told of the devils of buddies: the data when it came, or that the address of an id must be
     * asked of the icon server.
     */
    interface DevilListener {
        void devilReceived(ScreenName buddy, String id, byte[] data);

        void devilRequestPending(ScreenName buddy, String id);
    }

    /**
     * One buddy waiting for the picture of one devil id.
     */
    protected static final class DevilRequest {
        /** The buddy who shows the devil. */
        final ScreenName contact;
        /** The id of the devil shown on that buddy's screen name. */
        final String screenName;

        DevilRequest(final ScreenName contact, final String screenName) {
            this.contact = contact;
            this.screenName = screenName;
        }

        @Override
        public String toString() {
            return "DevilRequest{" + contact + ", " + screenName + '}';
        }
    }

    /**
     * Keeps the fetched data by id and hands it to the listener.
     */
    protected final class DevilDataSink {
        void onDevilData(final ScreenName contact, final String id, final byte[] data) {
            if (null != data) {
                synchronized (AbstractAnimatedDevilsGallery.this) {
                    devils.put(id, data);
                }
            }
            devilListener.devilReceived(contact, id, data);
        }
    }

    protected final UrlFetcher connection;
    protected final DevilDataSink listener = new DevilDataSink();

    private final DevilListener devilListener;
    private final Map<String, byte[]> devils = new HashMap<String, byte[]>();
    private final Map<String, String> urls = new HashMap<String, String>();
    private final List<DevilRequest> waiting = new ArrayList<DevilRequest>();
    private int pendingGalleries;

    protected AbstractAnimatedDevilsGallery(final UrlFetcher connection, final DevilListener listener) {
        this.connection = connection;
        this.devilListener = listener;
    }

    /**
     * Known data is handed back at once; a known address is fetched; else the address is asked
     * for through the listener.
     */
    public void load(final ScreenName buddy, final String id) {
        final byte[] data;
        final String url;
        synchronized (this) {
            data = devils.get(id);
            url = urls.get(id);
        }
        if (null != data) {
            devilListener.devilReceived(buddy, id, data);
        } else if (null != url) {
            fetchDevilData(url, new DevilRequest(buddy, id));
        } else {
            devilListener.devilRequestPending(buddy, id);
        }
    }

    public void complete(final ScreenName buddy, final String id, final String url) {
        if (null == url) {
            devilListener.devilReceived(buddy, id, null);
            return;
        }
        synchronized (this) {
            waiting.add(new DevilRequest(buddy, id));
            pendingGalleries++;
        }
        fetchGallery(url);
    }

    /**
     * Reads the "id url" lines of a gallery, then fetches the data for the requests waiting on
     * the ids it names. Requests whose id no gallery names get no data once every asked gallery came.
     */
    protected void onGalleryReceived(final String gallery) {
        final List<DevilRequest> found = new ArrayList<DevilRequest>();
        final List<DevilRequest> missing = new ArrayList<DevilRequest>();
        final Map<String, String> requestUrls = new HashMap<String, String>();
        synchronized (this) {
            for (final String line : gallery.split("\r?\n")) {
                final String entry = line.trim();
                final int space = entry.indexOf(' ');
                if (space > 0) {
                    urls.put(entry.substring(0, space), entry.substring(space + 1).trim());
                }
            }
            if (pendingGalleries > 0) {
                pendingGalleries--;
            }
            for (final Iterator<DevilRequest> it = waiting.iterator(); it.hasNext(); ) {
                final DevilRequest request = it.next();
                final String url = urls.get(request.screenName);
                if (null != url) {
                    it.remove();
                    found.add(request);
                    requestUrls.put(request.screenName, url);
                } else if (pendingGalleries == 0) {
                    it.remove();
                    missing.add(request);
                }
            }
        }
        for (final DevilRequest request : found) {
            fetchDevilData(requestUrls.get(request.screenName), request);
        }
        for (final DevilRequest request : missing) {
            OscarHelper.warn("AnimatedDevil " + request.screenName + " is not in the gallery");
            devilListener.devilReceived(request.contact, request.screenName, null);
        }
    }

    protected abstract void fetchDevilData(String url, DevilRequest request);

    protected abstract void fetchGallery(String url);
}
