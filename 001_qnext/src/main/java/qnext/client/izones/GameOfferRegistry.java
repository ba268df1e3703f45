package qnext.client.izones;

import com.zalrelix.utility.BitStream;

import java.util.Hashtable;

/**A thread-safe registry (store) for game offers that are in memory at any
   given moment. An offer is added and issued an ID when it is sent. The ID is
   then added to a {@link GamePackage} and sent between client and host (for
   subscribers). The registry is not persisted.*/
public final class GameOfferRegistry {
	// Fields
	private Hashtable offers = new Hashtable();
	
	// Methods
	private String generateId() {
		String id;
		
		do {
			id = BitStream.encodeHexString(BitStream.longToBytes((long) (Math.random() * Long.MAX_VALUE)));
		} while (getOffer(id) != null);
		
		return id;
	}
	
	public synchronized GameHostDialog[] getOffers() {
		final GameHostDialog[] ids = new GameHostDialog[offers.size()];
		offers.values().toArray(ids);
		return ids;
	}
	
	public synchronized GameHostDialog getOffer(final String id) {return (GameHostDialog) offers.get(id);}
	
	public synchronized String addOffer(final GameHostDialog offer) {
		final String id = generateId();
		offers.put(id, offer);
		return id;
	}
	
	public synchronized void removeOffer(final String id) {if (id != null) offers.remove(id);}
}
