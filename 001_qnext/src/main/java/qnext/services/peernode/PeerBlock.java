package qnext.services.peernode;

/**
 * A contact that a protocol client blocks, by its screen name.
 */
public final class PeerBlock {
    private final String screenName;

    public PeerBlock(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }
}
