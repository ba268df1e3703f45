package com.zalrelix.eim.service.msn;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.util.Sha1Util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The descriptor (MSN object) of a display picture, as sent with CHG and stored with a contact:
 * {@code <msnobj Creator=".." Size=".." Type="3" Location="0" Friendly="AAA=" SHA1D=".." SHA1C=".."/>}.
 * SHA1D is the base64 SHA-1 of the picture bytes and SHA1C that of the other fields.
 */
public final class DisplayPicture {

    private static final String TYPE_PICTURE = "3";
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Map<String, String> fields;

    private DisplayPicture(Map<String, String> fields) {
        this.fields = fields;
    }

    /**
     * Describes the given picture bytes as a picture of creator.
     */
    public static DisplayPicture create(String creator, byte[] data) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("Creator", creator);
        fields.put("Size", String.valueOf(data.length));
        fields.put("Type", TYPE_PICTURE);
        fields.put("Location", "0");
        fields.put("Friendly", "AAA=");
        fields.put("SHA1D", base64Sha1(data));
        StringBuilder digest = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            digest.append(field.getKey()).append(field.getValue());
        }
        fields.put("SHA1C", base64Sha1(digest.toString().getBytes(StandardCharsets.UTF_8)));
        return new DisplayPicture(fields);
    }

    /**
     * Reads a descriptor as written by toString, URL-encoded or not. Null, or text that is not a
     * picture descriptor with a data digest, gives null.
     */
    public static DisplayPicture fromString(String text) {
        if (text == null) {
            return null;
        }
        String xml = text.startsWith("%3C") || text.startsWith("%3c") ? StringCodecUtil.decodeURL(text) : text;
        if (!xml.trim().startsWith("<msnobj")) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher matcher = ATTRIBUTE.matcher(xml);
        while (matcher.find()) {
            fields.put(matcher.group(1), StringCodecUtil.unescapeXml(matcher.group(2)));
        }
        if (fields.get("SHA1D") == null || !TYPE_PICTURE.equals(fields.get("Type"))) {
            return null;
        }
        return new DisplayPicture(fields);
    }

    /**
     * The digest of the picture bytes (SHA1D), which names the picture whatever its creator.
     */
    public String getChecksum() {
        return fields.get("SHA1D");
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<msnobj");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xml.append(' ').append(field.getKey()).append("=\"")
                    .append(StringCodecUtil.escapeXml(field.getValue(), true)).append('"');
        }
        return xml.append("/>").toString();
    }

    private static String base64Sha1(byte[] data) {
        return Base64.getEncoder().encodeToString(Sha1Util.sha1(data));
    }
}
