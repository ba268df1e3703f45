package qnext.client.redirect.json;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import qnext.client.internal.ClientEventZone;

/**
 * Writes objects as Json text, the reverse of JsonParser and JsonMapper. Maps become objects,
 * collections and arrays become arrays, and beans of classes whose name starts with the bean
 * package (the platform's own classes aside) become objects of their readable properties, sorted
 * by name; other objects are written as their text. An object met again inside
 * itself (a tree node's parent, for example) is written as null.
 */
public class DetailsEncoder {

    /** write characters above 0x7f as \\u escapes */
    private boolean escapeNonAscii;

    /** classes whose name starts with this are written by their properties; others as text */
    private String beanPackage;

    /** objects being written, to stop at cycles */
    private final Map path = new IdentityHashMap();

    public DetailsEncoder() {
        this(false, "");
    }

    public DetailsEncoder(String beanPackage) {
        this(false, beanPackage);
    }

    public DetailsEncoder(boolean escapeNonAscii, String beanPackage) {
        this.escapeNonAscii = escapeNonAscii;
        this.beanPackage = (beanPackage == null) ? "" : beanPackage;
    }

    public synchronized String encode(Object value) {
        StringBuilder sb = new StringBuilder();
        path.clear();
        write(sb, value);
        return sb.toString();
    }

    /**
     * The zones as an array of objects with their ID, name, desc and ZID; the icon stays out.
     */
    public String encodeZones(ClientEventZone[] zones) {
        Object[] list = new Object[zones.length];
        for (int i = 0; i < zones.length; i++) {
            Map m = new LinkedHashMap();
            m.put("ID", zones[i].getID());
            m.put("name", zones[i].getName());
            m.put("desc", zones[i].getDesc());
            m.put("ZID", Integer.valueOf(zones[i].getZID()));
            list[i] = m;
        }
        return encode(list);
    }

    private void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String || value instanceof Character) {
            writeString(sb, value.toString());
        } else if (value instanceof Boolean) {
            sb.append(value.toString());
        } else if (value instanceof Number) {
            writeNumber(sb, (Number) value);
        } else if (value instanceof Date) {
            sb.append(((Date) value).getTime());
        } else if (value instanceof Enum) {
            writeString(sb, ((Enum) value).name());
        } else if (path.containsKey(value)) {
            sb.append("null");
        } else {
            path.put(value, value);
            if (value instanceof Map) {
                writeMap(sb, (Map) value);
            } else if (value instanceof Collection) {
                writeArray(sb, ((Collection) value).toArray());
            } else if (value.getClass().isArray()) {
                int length = Array.getLength(value);
                Object[] items = new Object[length];
                for (int i = 0; i < length; i++)
                    items[i] = Array.get(value, i);
                writeArray(sb, items);
            } else if (isBean(value.getClass())) {
                writeBean(sb, value);
            } else {
                writeString(sb, value.toString());
            }
            path.remove(value);
        }
    }

    /** classes of the bean package, other than the platform's own, are written as beans */
    private boolean isBean(Class c) {
        String name = c.getName();
        return name.startsWith(beanPackage) && !name.startsWith("java.") && !name.startsWith("javax.");
    }

    private void writeNumber(StringBuilder sb, Number n) {
        if ((n instanceof Double && (((Double) n).isNaN() || ((Double) n).isInfinite()))
                || (n instanceof Float && (((Float) n).isNaN() || ((Float) n).isInfinite()))) {
            sb.append("null");
        } else {
            sb.append(n.toString());
        }
    }

    private void writeMap(StringBuilder sb, Map map) {
        sb.append('{');
        boolean first = true;
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!first)
                sb.append(',');
            writeString(sb, String.valueOf(e.getKey()));
            sb.append(':');
            write(sb, e.getValue());
            first = false;
        }
        sb.append('}');
    }

    private void writeArray(StringBuilder sb, Object[] items) {
        sb.append('[');
        for (int i = 0; i < items.length; i++) {
            if (i > 0)
                sb.append(',');
            write(sb, items[i]);
        }
        sb.append(']');
    }

    private void writeBean(StringBuilder sb, Object bean) {
        PropertyDescriptor[] props;
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            props = info.getPropertyDescriptors();
        } catch (Exception e) {
            writeString(sb, bean.toString());
            return;
        }
        props = props.clone();
        Arrays.sort(props, new Comparator() {
            public int compare(Object a, Object b) {
                return ((PropertyDescriptor) a).getName().compareTo(((PropertyDescriptor) b).getName());
            }
        });
        sb.append('{');
        boolean first = true;
        for (int i = 0; i < props.length; i++) {
            Method getter = props[i].getReadMethod();
            if (getter == null)
                continue;
            Object value;
            try {
                value = getter.invoke(bean, new Object[0]);
            } catch (Exception e) {
                // a property that cannot be read is written as null
                value = null;
            }
            if (!first)
                sb.append(',');
            writeString(sb, props[i].getName());
            sb.append(':');
            write(sb, value);
            first = false;
        }
        sb.append('}');
    }

    private void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || (escapeNonAscii && c > 0x7f)) {
                        sb.append(String.format("\\u%04x", Integer.valueOf(c)));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
