package qnext.services.support;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The persistent instance data of an account: values the plug-ins keep under keys of their own
 * (settings, lists) from one run to the next. Values must be serializable. Changes are written
 * to the store's file by save, and only when there are changes.
 */
public final class InstanceStore {

	private final File file;
	private HashMap data = new HashMap();
	private boolean dirty = false;

	// read the data of the file; a missing or unreadable file leaves the store empty.

	public InstanceStore (File file) {
		this.file = file;
		if (file.isFile()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					data = (HashMap)in.readObject();
				}
				finally {
					in.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// return the store's file.

	public File getFile () { return file; }

	// return the value of a key, or null.

	public synchronized Object getData (String key) {
		return data.get(key);
	}

	// set the value of a key; an existing key keeps its value unless overwrite is set. True if set.

	public synchronized boolean setData (String key, Object value, boolean overwrite) {
		if (!overwrite && data.containsKey(key))
			return false;
		data.put(key, value);
		dirty = true;
		return true;
	}

	// remove a key.

	public synchronized void removeData (String key) {
		if (data.remove(key) != null)
			dirty = true;
	}

	// mark the data changed, for values changed in place.

	public synchronized void markDirty () {
		dirty = true;
	}

	// write the data to the file when it has changed.

	public synchronized void save () {
		if (!dirty)
			return;
		try {
			file.getParentFile().mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.writeObject(data);
			}
			finally {
				out.close();
			}
			dirty = false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
