package qnext.external.services.lib.image.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Lists {@link qnext.external.services.lib.image.metadata.Directory} instances by type,
 *
 */
public final class DirectoryList implements Serializable{
	@SuppressWarnings("unchecked")
	private final HashMap directoryMap = new HashMap();

	@SuppressWarnings("unchecked")
	private final ArrayList directoryList = new ArrayList();

	public Iterator directoryIterator() {
		return directoryList.iterator();
	}

	public int getDirectoryCount() {
		return directoryList.size();
	}

	/**
	 * Returns a Directory of a given type, creating it if no item of that type was found.
	 */
	@SuppressWarnings("unchecked")
	public Directory getOrCreateDirectory(Class type) {
		if(directoryMap.containsKey(type))	return (Directory)directoryMap.get(type);
		Object obj;
		try {
			obj = type.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot instantiate provided Directory type: " + type.toString());
		}
		directoryMap.put(type, obj);
		directoryList.add(obj);
		return (Directory)obj;
	}
	public boolean containsDirectory(Class type) {
		return directoryMap.containsKey(type);
	}
}
