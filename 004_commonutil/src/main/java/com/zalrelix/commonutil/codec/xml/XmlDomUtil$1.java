/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zalrelix.commonutil.codec.xml;

class XmlDomUtil$1   {
}
