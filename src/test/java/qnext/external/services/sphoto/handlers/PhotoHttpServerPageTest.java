/*
 * Sends raw GET requests through an HttpServer into a byte buffer and checks the reply text. The
 * first test loads the service class and PhotoHttpServer through a ServiceClassLoader rooted at
 * the code location, so the root page is looked up among resources as that loader sees them. A
 * root request carrying a query goes to the photo handler instead and answers 404. The second test
 * gives a directly built server an album tree and checks the XML album list.
 */
package qnext.external.services.sphoto.handlers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

import qnext.client.ServiceClassLoader;
import qnext.client.http.HTTPConnect;
import qnext.client.http.Request;
import qnext.client.http.Response;
import qnext.external.services.common.http.HttpServer;
import qnext.external.services.sphoto.album.image.Album;
import qnext.services.api.CommonAPI;

/**
 * The photo share's web root: its page, from the service's "http" resources as the plug-in loader
 * loads the service; a request with parameters still reaches the photo handler.
 */
public class PhotoHttpServerPageTest {

    /**
     * The request line has no headers and is passed to handle with 1 as its second argument, and
     * the output is decoded as UTF-8.
     */
    private static String get(HttpServer server, String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Request request = new Request(new ByteArrayInputStream(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes("ISO-8859-1")));
        server.handle(new HTTPConnect(request, new Response(out, request), 1, 2, 3), 1);
        return out.toString("UTF-8");
    }

    @Test
    public void theWebRootIsThePageOfTheAlbums() throws Exception {
        // The location holding PhotoHttpServer's classes becomes the loader's root.
        File root = new File(PhotoHttpServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ServiceClassLoader loader = new ServiceClassLoader(root, getClass().getClassLoader());
        loader.addPackage("qnext.external.services.sphoto");
        Class service = Class.forName("qnext.external.services.sphoto.KPSService", true, loader);
        // The server is built by reflection so that its class comes through the service loader.
        // The service type in the constructor signature is looked up through the same loader, and
        // both arguments are null.
        Object server = Class.forName(PhotoHttpServer.class.getName(), true, loader)
                .getConstructor(service, CommonAPI.class).newInstance(null, null);

        String page = get((HttpServer) server, "/");
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(page, page.contains("Content-Type: text/html"));
        // The page fetches the album list as JSON, with showAlbums as the callback.
        assertTrue(page, page.contains("json/?albumList=true&callback=showAlbums"));

        // with parameters the root is a request of the photo handler, here naming no photo
        String none = get((HttpServer) server, "/?x=1");
        assertTrue(none, none.startsWith("HTTP/1.1 404"));
    }

    @Test
    public void theAlbumListIsAlsoGivenAsXml() throws Exception {
        PhotoHttpServer server = new PhotoHttpServer(null, null);
        Album all = new Album("All");
        all.addItem(new Album("Trips"));
        // One empty sub-album, Trips, which the XML lists with size 0.
        server.setAlbums(all);

        String list = get(server, "/getAlbums?albumList=true");
        assertTrue(list, list.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(list, list.contains("text/xml"));
        assertTrue(list, list.contains("<album name=\"Trips\" size=\"0\"/>"));
    }
}
