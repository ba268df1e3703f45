package qnext.services.peernode;

/**
 * One registration of the peer data registry: the callback and the classes of the objects it
 * takes.
 */
public final class PeerDataRegistryEntry {

	private final PeerDataCallback callback;
	private final Class[] types;

	// constructor.

	public PeerDataRegistryEntry (PeerDataCallback callback, Class[] types) {
		this.callback = callback;
		this.types    = types.clone();
	}

	// return the callback.

	public PeerDataCallback getCallback () { return callback; }

	// true if the value is an instance of one of the registered classes.

	public boolean accepts (Object value) {
		for (int i = 0; i < types.length; i++) {
			if (types[i].isInstance(value))
				return true;
		}
		return false;
	}
}
