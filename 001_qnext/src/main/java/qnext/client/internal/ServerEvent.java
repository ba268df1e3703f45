/*
 * Carries one server notification as an immutable record of a uid, a name, a type code and an
 * untyped payload, all fixed by the constructor. The type is meant to be one of the SERVER_EVENT_
 * constants, though the constructor accepts any int. The payload is returned as Object, so its
 * concrete class is not fixed here. toString prints every field and uses the payload's own
 * toString for it.
 */
package qnext.client.internal;

public class ServerEvent {

    /**
     * Values up to 0x80 are single bits, but from 0x21 on they count up by one and share bits with
     * those, e.g. 0x21 = 0x20 | 0x01, so compare a type with == rather than by masking.
     */
    public static final int SERVER_EVENT_NONE = 0x00000000;
    public static final int SERVER_EVENT_STATE_CHANGE = 0x00000001;
    public static final int SERVER_EVENT_INSTANT_MESSAGE = 0x00000002;
    public static final int SERVER_EVENT_CALLBACK_FAILURE = 0x00000004;
    public static final int SERVER_EVENT_SHUTDOWN = 0x00000008;
    public static final int SERVER_EVENT_AVATAR_CHANGE = 0x00000010;
    public static final int SERVER_EVENT_ADD_EIM_ACCOUNT = 0x00000020;
    public static final int SERVER_EVENT_REMOVE_EIM_ACCOUNT = 0x00000040;
    public static final int SERVER_EVENT_CHANGE_EIM_ACCOUNT = 0x00000080;
    public static final int SERVER_EVENT_CONNECT = 0x00000021;
    public static final int SERVER_EVENT_GROUP_ORDER = 0x00000022;
    public static final int SERVER_EVENT_GROUP_ADD = 0x00000023;
    public static final int SERVER_EVENT_CONTACT_ADD = 0x00000024;
    public static final int SERVER_EVENT_CONTACT_LIST_READY = 0x00000025;
    public static final int SERVER_EVENT_CONTACT_DETAILS = 0x00000026;
    public static final int SERVER_EVENT_OWNER_DETAILS = 0x00000027;
    public static final int SERVER_EVENT_GROUP_REMOVE = 0x00000028;
    public static final int SERVER_EVENT_CONTACT_REMOVE = 0x00000029;
    public static final int SERVER_EVENT_CONTACT_BLOCK = 0x0000002A;
    public static final int SERVER_EVENT_GROUP_RENAME = 0x0000002B;
    public static final int SERVER_EVENT_EMAIL_GROUP_ORDER = 0x0000002C;

    /**
     * The constructor assigns every field, so these initial values are never seen.
     */
    private int uid = 0;
    private String name = null;
    private int type = SERVER_EVENT_NONE;
    private Object data = null;

    public ServerEvent(int uid, String name, int type, Object data) {
        this.uid = uid;
        this.name = name;
        this.type = type;
        this.data = data;
    }

    public int getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ServerEvent{" +
                "UID=" + uid +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", data=" + data +
                '}';
    }
}
