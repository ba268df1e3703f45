/*
 * Finds bytes, images and HTML pages bundled with a plug-in class, and picks the source by the
 * loader that defined the class. A class from the zone's external loader reads resources by plain
 * name. A class from the service loader reads them by a path built from its package. Other classes
 * fall back to the standard class resource lookup. Image decoding runs privileged, and loader
 * errors are caught and turned into null or -1.
 */
package qnext.services.api;

import com.zalrelix.skin.Skin;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.ImageIcon;

import qnext.client.ServiceClassLoader;
import qnext.client.zone.ZoneClassLoader;

public final class ResourceAPI {
    /**
     * Both checks go by the class's defining loader, not by its name.
     */
    public static boolean isExternalLoader(Class clazz) {
        return clazz.getClassLoader() instanceof ZoneClassLoader.ExternalClassLoader;
    }

    public static boolean isServiceLoader(Class clazz) {
        return clazz.getClassLoader() instanceof ServiceClassLoader;
    }

    /**
     * Decodes through the skin's image finder inside a privileged block, so it runs with this
     * class's permissions.
     */
    private static ImageIcon loadImage(final byte[] data) {
        return (ImageIcon)AccessController.doPrivileged(new PrivilegedAction(){
            public ImageIcon run() {
                return Skin.findImage(data);
            }
        });
    }

    private static ImageIcon loadImage(final URL url) {
        return (ImageIcon)AccessController.doPrivileged(new PrivilegedAction(){
            public ImageIcon run() {
                return new ImageIcon(url);
            }
        });
    }

    /**
     * Tries the external loader, then the service loader, then clazz.getResource; a lookup that
     * finds nothing lets the next one try. Returns null when none of them finds the name.
     */
    public static ImageIcon getImageIcon(Class clazz, String name) {
        byte[] data;
        if (ResourceAPI.isExternalLoader(clazz) && (data = ResourceAPI.getExternalResource(clazz, name)) != null) {
            return ResourceAPI.loadImage(data);
        }
        if (ResourceAPI.isServiceLoader(clazz) && (data = ResourceAPI.getServiceResource(clazz, name)) != null) {
            return ResourceAPI.loadImage(data);
        }
        URL url = clazz.getResource(name);
        if (url != null) {
            return ResourceAPI.loadImage(url);
        }
        return null;
    }

    public static byte[] getServiceResource(Class clazz, String name, String subfolder) {
        if (!ResourceAPI.isServiceLoader(clazz)) {
            return null;
        }
        // resource path: <package folder of the class><subfolder>/<name>
        String path = clazz.getName().replace('.', '/');
        // The subfolder is joined with no separator, so it must be empty or start with '/'. For
        // example, class qnext.x.Chat with "/wwwroot" and "a.html" gives "qnext/x/wwwroot/a.html".
        path = path.substring(0, path.lastIndexOf('/')) + subfolder + "/" + name;
        ServiceClassLoader serviceClassLoader = (ServiceClassLoader)clazz.getClassLoader();
        try {
            return serviceClassLoader.loadResourceBytes(path, false);
        }
        catch (Exception exception) {
            return null;
        }
    }

    public static byte[] getServiceResource(Class clazz, String name) {
        return ResourceAPI.getServiceResource(clazz, name, "");
    }

    /**
     * Builds the path the same way as getServiceResource. The result is -1 when the class is not a
     * service class or the loader fails.
     */
    public static long getServiceResourceTime(Class clazz, String name, String subfolder) {
        if (!ResourceAPI.isServiceLoader(clazz)) {
            return -1L;
        }
        String path = clazz.getName().replace('.', '/');
        path = path.substring(0, path.lastIndexOf('/')) + subfolder + "/" + name;
        ServiceClassLoader serviceClassLoader = (ServiceClassLoader)clazz.getClassLoader();
        try {
            return serviceClassLoader.getResourceTime(path, false);
        }
        catch (Exception exception) {
            return -1L;
        }
    }

    public static long getServiceResourceTime(Class clazz, String name) {
        return ResourceAPI.getServiceResourceTime(clazz, name, "");
    }

    public static byte[] getExternalResource(Class clazz, String name) {
        if (!ResourceAPI.isExternalLoader(clazz)) {
            return null;
        }
        ZoneClassLoader.ExternalClassLoader externalClassLoader = (ZoneClassLoader.ExternalClassLoader)clazz.getClassLoader();
        try {
            // The name goes to the external loader as given, with no package prefix.
            return externalClassLoader.loadResource(name);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Picks the loader-specific lookup with no class-resource fallback, so a class from any other
     * loader gets null.
     */
    public static byte[] findServiceResource(Class clazz, String name) {
        if (ResourceAPI.isExternalLoader(clazz)) {
            return ResourceAPI.getExternalResource(clazz, name);
        }
        if (ResourceAPI.isServiceLoader(clazz)) {
            return ResourceAPI.getServiceResource(clazz, name);
        }
        return null;
    }

    public static String readHTML(Class clazz, String name) {
        // Service classes read the page from <package>/wwwroot/<name>.
        byte[] data = ResourceAPI.getServiceResource(clazz, name, "/wwwroot");
        // A plug-in loaded from the client's own jar has its pages beside its classes.
        if (data == null && !ResourceAPI.isServiceLoader(clazz)) {
            try (java.io.InputStream in = clazz.getResourceAsStream("wwwroot/" + name)) {
                data = in == null ? null : in.readAllBytes();
            }
            catch (Exception exception) {
            }
        }
        if (data != null) {
            try {
                // Decodes with the platform's default charset.
                InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(data));
                StringBuffer stringBuffer = new StringBuffer(2048);
                char[] buffer = new char[2048];
                int count = 0;
                // Reads 2048 chars at a time until the reader reports the end of input.
                while ((count = inputStreamReader.read(buffer)) >= 0) {
                    stringBuffer.append(buffer, 0, count);
                }
                inputStreamReader.close();
                return stringBuffer.toString();
            }
            catch (Exception exception) {
                // A read failure is printed, and the method returns null.
                exception.printStackTrace();
            }
        }
        return null;
    }
}
