/*
 * Carries one instant message. The id, text, type code, time and carbon details are fixed by the
 * constructor. sender is the only field set afterward, through setSender or directly from within
 * the package, since the field has no access modifier.
 */
package qnext.client.internal.event;

/**
 * Event of instant messages
 */
public class ServerEventInstantMessage {

    /**
     * Type codes run from 0 to 6 as plain values, not bits; getType returns whatever int the
     * constructor received, with no check.
     */
    public static final int TYPE_CHAT = 0;
    public static final int TYPE_ACTION = 1;
    public static final int TYPE_NOTICE = 2;
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_STATUS = 4;
    public static final int TYPE_TYPING = 5;
    public static final int TYPE_RECEIPT = 6;

    public static final int CARBON_NONE = 0;
    public static final int CARBON_SENT = 1;
    public static final int CARBON_RECEIVED = 2;

    private long time;
    private String msg;
    private boolean carbon;
    private int carbonUid;
    private int type;
    private int id;
    /**
     * Stays null until setSender runs.
     */
    String sender;


    /**
     * time is a long and carbon a boolean; carbonUid is stored even when carbon is false.
     */
    public ServerEventInstantMessage(int id, String msg, int type, long time, boolean carbon, int carbonUid) {
        this.id = id;
        this.msg = msg;
        this.type = type;
        this.time = time;
        this.carbon = carbon;
        this.carbonUid = carbonUid;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }

    /**
     * identification of received message
     */
    public int getId() {
        return id;
    }

    /**
     * time of message
     */
    public long getTime() {
        return time;
    }

    /**
     * instant message text
     */
    public String getMsg() {
        return msg;
    }

    /**
     * message type, one of the TYPE_ constants
     */
    public int getType() {
        return type;
    }

    /**
     * true if carbon copy
     */
    public boolean isCarbon() {
        return carbon;
    }

    public int getCarbonUid() {
        return carbonUid;
    }

    @Override
    public String toString() {
        // id and sender are not printed.
        return "ServerEventInstantMessage{" +
                "time=" + time +
                ", msg='" + msg + '\'' +
                ", carbon=" + carbon +
                ", carbonUID=" + carbonUid +
                ", type=" + type +
                '}';
    }
}
