package qnext.client.explorer.shares;

/**
 * Places a contact that has no Qnext node in a zone: the client (protocol identifier, or
 * "Email:Custom" for an e-mail address), the subscriber within that client (or the name of an
 * external group when isGroup) and the zone. Two maps are equal when all four match.
 */
public class ExternalMap {

    private final String client;
    private final String subscriber;
    private final boolean group;
    private final int zoneId;

    public ExternalMap(String client, String subscriber, boolean group, int zoneId) {
        this.client = client;
        this.subscriber = subscriber;
        this.group = group;
        this.zoneId = zoneId;
    }

    public String getClient() {
        return (client);
    }

    public String getSubscriber() {
        return (subscriber);
    }

    /**
     * True when the subscriber names an external group, whose members all belong to the zone.
     */
    public boolean isGroup() {
        return (group);
    }

    public int getZoneID() {
        return (zoneId);
    }

    public boolean equals(Object o) {
        if(!(o instanceof ExternalMap))
            return (false);
        ExternalMap map = (ExternalMap) o;
        return (group == map.group && zoneId == map.zoneId
                && (client == null ? map.client == null : client.equals(map.client))
                && (subscriber == null ? map.subscriber == null : subscriber.equals(map.subscriber)));
    }

    public int hashCode() {
        return ((client == null ? 0 : client.hashCode()) * 31 + (subscriber == null ? 0 : subscriber.hashCode())) * 31
               + zoneId * 2 + (group ? 1 : 0);
    }
}
