/*
 * Holds parameters as named groups of name/value pairs and converts them to and from a text form.
 * That form starts with the version tag and adds "?group" plus "&name=value" for each group, as in
 * "QNPQB1?g&k=a+b". Values are URL-encoded on output and URL-decoded whenever they are stored, so
 * parse and toQueryString round-trip. The text can be encrypted with Blowfish under a key built by
 * makeKey, and decryptAndParse reverses that.
 */
package qnext.client.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ParamCodec {
    /**
     * Must be the first segment of any parsed text, compared ignoring case.
     */
    static String versionTag = "QNPQB1";
    /**
     * Maps each group name to a Hashtable of parameter name to value.
     */
    protected Hashtable groups = new Hashtable();

    /**
     * Builds a key by repeating the decimal digits of rnd and cutting the result to the bit length
     * rounded up to whole bytes. Example: rnd 12345 with bitLength 60 rounds to 64 bits, so 8
     * bytes; the digits repeat twice to "1234512345", which is cut to "12345123". A negative rnd
     * keeps its minus sign.
     */
    public byte[] makeKey(long rnd, int bitLength) {
        String keyString = String.valueOf(rnd);
        if (bitLength%8 != 0)
            bitLength += 8 - (bitLength%8);
        int keyBytes = bitLength / 8;
        int concatCount = keyBytes / keyString.length();
        if ((keyBytes % keyString.length()) != 0)
            concatCount++;
        String keyBuffer = "";
        StringBuffer sb = new StringBuffer(keyBytes);
        for (int i=0; i<concatCount; i++)
            sb.append(keyString);

        keyBuffer = sb.substring(0, keyBytes);
        try {
            return keyBuffer.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ue) {
            return null;
        }
    }

    /**
     * Adds an empty group if none exists and returns the number of groups.
     */
    public int ensureGroup(String groupName) {
        if ((Hashtable)this.groups.get(groupName) == null) {
            Hashtable group = new Hashtable();
            groups.put(groupName, group);
        }

        return groups.size();
    }

    /**
     * Stores the value after URL-decoding it, so a "+" becomes a space; input that fails to decode
     * is stored unchanged. Creates the group if needed and returns the number of groups.
     */
    public int putValue(String groupName, String paramName, String paramValue) {
        String decodedValue;
        try {
            decodedValue = URLDecoder.decode(paramValue, "utf8");
        } catch (Exception ex) {
            decodedValue = paramValue;
        }
        Hashtable group = (Hashtable) groups.get(groupName);
        if (group == null) {
            group = new Hashtable();
            groups.put(groupName, group);
        }
        if (group.containsKey(paramName))
            group.remove(paramName);
        group.put(paramName, decodedValue);
        return groups.size();
    }

    public boolean hasGroup(String groupName) {
        return groups.containsKey(groupName);
    }

    public boolean hasValue(String groupName, String paramName) {
        if (!hasGroup(groupName))
            return false;
        else {
            Hashtable group = (Hashtable) groups.get(groupName);
            return group.containsKey(paramName);
        }
    }

    public String getValue(String groupName, String paramName) {
        if (!hasValue(groupName, paramName))
            return null;
        else {
            Hashtable group = (Hashtable) groups.get(groupName);
            return (String) group.get(paramName);
        }
    }

    public ArrayList listGroups() {
        ArrayList result = new ArrayList();
        Enumeration e = groups.keys();
        while (e.hasMoreElements())
            result.add((String) e.nextElement());
        return result;
    }

    /**
     * Returns null, not an empty list, for an unknown group.
     */
    public ArrayList listKeys(String groupName) {
        ArrayList result = new ArrayList();
        if (!hasGroup(groupName))
            return null;
        else {
            Hashtable group = (Hashtable) groups.get(groupName);
            Enumeration e = group.keys();
            while (e.hasMoreElements())
                result.add((String) e.nextElement());
            return result;
        }
    }

    /**
     * Group and parameter order follow Hashtable enumeration and is therefore unspecified;
     * parameter names are written without encoding.
     */
    public String toQueryString() {
        StringBuffer result = new StringBuffer();
        result.append(versionTag);

        ArrayList  groups = listGroups();
        for (int i = 0; i < groups.size(); i++) {
            String groupName = (String) groups.get(i);
            if (groupName != null && (Hashtable)this.groups.get(groupName) != null) {
                result.append("?");
                result.append(groupName);
                ArrayList params = listKeys(groupName);
                for (int j = 0; j < params.size(); j++) {
                    String paramName = (String) params.get(j);
                    if (paramName != null) {
                        String paramValue = getValue(groupName, paramName);
                        if (paramValue != null) {
                            result.append("&");
                            result.append(paramName);
                            result.append("=");
                            result.append(encodeValue(paramValue));
                        }
                    }
                }
            }
        }
        return result.toString();
    }

    private static String encodeValue(String value) {
        try {
            return URLEncoder.encode(value, "utf8");
        } catch (UnsupportedEncodingException ue) {
            return value;
        }
    }

    /**
     * Clears all groups first, so a failure part way leaves only the groups read so far. Each pair
     * must split on "=" into exactly two parts; an empty value such as "k=" yields one part and is
     * rejected.
     */
    public int parse(String queryString) throws Exception {
        this.groups.clear();

        String[] groupSplit = queryString.split("\\?");
        if (groupSplit.length < 1)
            throw new Exception("badly formatted data");
        if (!groupSplit[0].equalsIgnoreCase(versionTag))
            throw new Exception("invalid version id");

        for (int i=1;i<=groupSplit.length-1;i++) {
            String [] paramSplit = groupSplit[i].split("&");
            if (paramSplit.length < 1)
                throw new Exception("invalid question format");
            String groupName = paramSplit[0];
            // A group written as just "?name", with no pairs, is kept as an empty group.
            if (paramSplit.length == 1)
                ensureGroup(groupName);
            else {
                for (int j=1;j<paramSplit.length;j++) {
                    String [] pair = paramSplit[j].split("=");
                    if (pair.length != 2)
                        throw new Exception("invalid parameter format");
                    putValue(groupName, pair[0], pair[1]);
                }
            }
        }

        return this.groups.size();
    }

    /**
     * Encrypts the UTF-8 bytes of toQueryString with Blowfish in ECB mode; PKCS5 padding makes the
     * output a multiple of 8 bytes.
     */
    public byte[] encrypt(byte[] key) throws Exception {
        try {
            byte[] data = this.toQueryString().getBytes("UTF-8");

            SecretKeySpec spec = new SecretKeySpec(key, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, spec);
            return cipher.doFinal(data);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Reverses encrypt with the same key, replaces the current groups with the parsed result and
     * returns the group count.
     */
    public int decryptAndParse(byte[] queryBlob, byte[] key) throws Exception {
        try {
            SecretKeySpec spec = new SecretKeySpec(key, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, spec);
            byte[] decryptedData = cipher.doFinal(queryBlob);
            String queryString = new String(decryptedData, "UTF-8");

            return parse(queryString);
        } catch (Exception ex) {
            throw ex;
        }
    }
}
