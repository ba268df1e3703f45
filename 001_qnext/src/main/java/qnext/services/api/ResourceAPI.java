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

/**
 * Loads resources through the class loader that defined a plugin class.
 */
public final class ResourceAPI {
    public static boolean isExternalLoader(Class clazz) {
        return clazz.getClassLoader() instanceof ZoneClassLoader.ExternalClassLoader;
    }

    public static boolean isServiceLoader(Class clazz) {
        return clazz.getClassLoader() instanceof ServiceClassLoader;
    }

    /**
     * Both loaders are privileged, so image decoding uses this class's permissions rather than the
     * caller's.
     */
    private static ImageIcon loadImage(final byte[] arrby) {
        return (ImageIcon)AccessController.doPrivileged(new PrivilegedAction(){
            public ImageIcon run() {
                return Skin.findImage(arrby);
            }
        });
    }

    private static ImageIcon loadImage(final URL uRL) {
        return (ImageIcon)AccessController.doPrivileged(new PrivilegedAction(){
            public ImageIcon run() {
                return new ImageIcon(uRL);
            }
        });
    }

    /**
     * Tries the external zone loader first, then the service loader, then clazz.getResource. A
     * loader returning null falls through to the next.
     */
    public static ImageIcon getImageIcon(Class clazz, String string) {
        byte[] arrby;
        if (ResourceAPI.isExternalLoader(clazz) && (arrby = ResourceAPI.getExternalResource(clazz, string)) != null) {
            return ResourceAPI.loadImage(arrby);
        }
        if (ResourceAPI.isServiceLoader(clazz) && (arrby = ResourceAPI.getServiceResource(clazz, string)) != null) {
            return ResourceAPI.loadImage(arrby);
        }
        URL uRL = clazz.getResource(string);
        if (uRL != null) {
            return ResourceAPI.loadImage(uRL);
        }
        return null;
    }

    public static byte[] getServiceResource(Class clazz, String string, String string2) {
        if (!ResourceAPI.isServiceLoader(clazz)) {
            return null;
        }
        // resource path: <package folder of the class><subfolder>/<name>
        String string3 = clazz.getName().replace('.', '/');
        // Class a.b.C with subfolder "/wwwroot" and name "x.html" gives "a/b/wwwroot/x.html"; an
        // empty subfolder gives "a/b/x.html". The class must be in a named package, since
        // lastIndexOf returns -1 otherwise and substring throws outside the try.
        string3 = string3.substring(0, string3.lastIndexOf(47)) + string2 + "/" + string;
        ServiceClassLoader serviceClassLoader = (ServiceClassLoader)clazz.getClassLoader();
        try {
            return serviceClassLoader.loadResourceBytes(string3, false);
        }
        catch (Exception exception) {
            return null;
        }
    }

    public static byte[] getServiceResource(Class clazz, String string) {
        return ResourceAPI.getServiceResource(clazz, string, "");
    }

    /**
     * Returns -1 when the class is not service-loaded or the lookup throws.
     */
    public static long getServiceResourceTime(Class clazz, String string, String string2) {
        if (!ResourceAPI.isServiceLoader(clazz)) {
            return -1L;
        }
        String string3 = clazz.getName().replace('.', '/');
        string3 = string3.substring(0, string3.lastIndexOf(47)) + string2 + "/" + string;
        ServiceClassLoader serviceClassLoader = (ServiceClassLoader)clazz.getClassLoader();
        try {
            return serviceClassLoader.getResourceTime(string3, false);
        }
        catch (Exception exception) {
            return -1L;
        }
    }

    public static long getServiceResourceTime(Class clazz, String string) {
        return ResourceAPI.getServiceResourceTime(clazz, string, "");
    }

    public static byte[] getExternalResource(Class clazz, String string) {
        if (!ResourceAPI.isExternalLoader(clazz)) {
            return null;
        }
        ZoneClassLoader.ExternalClassLoader externalClassLoader = (ZoneClassLoader.ExternalClassLoader)clazz.getClassLoader();
        try {
            return externalClassLoader.loadResource(string);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Unlike getImageIcon, there is no classpath fallback. Returns null for other loaders.
     */
    public static byte[] findServiceResource(Class clazz, String string) {
        if (ResourceAPI.isExternalLoader(clazz)) {
            return ResourceAPI.getExternalResource(clazz, string);
        }
        if (ResourceAPI.isServiceLoader(clazz)) {
            return ResourceAPI.getServiceResource(clazz, string);
        }
        return null;
    }

    /**
     * Reads from the class's wwwroot subfolder and decodes with the platform default charset.
     * Returns null when the resource is missing or reading fails.
     */
    public static String readHTML(Class clazz, String string) {
        byte[] arrby = ResourceAPI.getServiceResource(clazz, string, "/wwwroot");
        // A plug-in loaded from the client's own jar has its pages beside its classes.
        if (arrby == null && !ResourceAPI.isServiceLoader(clazz)) {
            try (java.io.InputStream in = clazz.getResourceAsStream("wwwroot/" + string)) {
                arrby = in == null ? null : in.readAllBytes();
            }
            catch (Exception exception) {
            }
        }
        if (arrby != null) {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(arrby));
                StringBuffer stringBuffer = new StringBuffer(2048);
                char[] arrc = new char[2048];
                int n2 = 0;
                while ((n2 = inputStreamReader.read(arrc)) >= 0) {
                    stringBuffer.append(arrc, 0, n2);
                }
                inputStreamReader.close();
                return stringBuffer.toString();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
