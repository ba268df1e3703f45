/*
 * Holds static build constants: a debug switch, which is off, and two strings that identify the
 * build.
 */
package qnext.external.services.sphoto;

public class KDynamicSource {
    public final static boolean isDEBUG = false;
    public final static String JAR_VERSION = "04.00.000.0089";
    public final static String DATE_BUILD = "2012.06.08 13:44:42:968 GMT";
}
