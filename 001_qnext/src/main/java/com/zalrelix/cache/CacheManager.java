package com.zalrelix.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Disk cache of byte assets by key, in a folder, optionally in a sub-folder. Each asset is a file
 * that starts with the time it expires (milliseconds, or -1 for never) followed by its bytes; an
 * expired asset is removed when it is next asked for.
 */
public class CacheManager {
	private final File folder;

	public CacheManager(File folder) {
		this.folder = folder;
	}

	private File fileFor(String key, String subdir) {
		String name;
		try {
			name = URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.toString());
		}
		File dir = (null == subdir) ? folder : new File(folder, subdir);
		return new File(dir, name);
	}

	/**
	 * Whether an asset that has not expired is stored under key.
	 */
	public boolean assetExists(String key) {
		return null != getAsset(key);
	}

	public byte[] getAsset(String key) {
		return getAsset(key, null);
	}

	/**
	 * The bytes stored under key, or null when there are none or they have expired.
	 */
	public synchronized byte[] getAsset(String key, String subdir) {
		File file = fileFor(key, subdir);
		if (!file.isFile()) {
			return null;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			long expires = in.readLong();
			if (expires >= 0 && expires < System.currentTimeMillis()) {
				in.close();
				in = null;
				file.delete();
				return null;
			}
			byte[] data = new byte[(int) (file.length() - 8)];
			in.readFully(data);
			return data;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (null != in) in.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean putAsset(String key, byte[] data, long expiry) {
		return putAsset(key, data, expiry, null);
	}

	/**
	 * Stores data under key for expiry milliseconds; a negative expiry keeps it for good.
	 */
	public synchronized boolean putAsset(String key, byte[] data, long expiry, String subdir) {
		File file = fileFor(key, subdir);
		file.getParentFile().mkdirs();
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(file));
			out.writeLong(expiry < 0 ? -1 : System.currentTimeMillis() + expiry);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (null != out) out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Drops the expired assets of the folder and its sub-folders, so the cache files left on disk
	 * are the ones still in force (as the client closes).
	 */
	public synchronized void close() {
		removeExpired(folder);
	}

	private void removeExpired(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				removeExpired(files[i]);
				continue;
			}
			boolean expired = false;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(files[i]));
				long expires = in.readLong();
				expired = expires >= 0 && expires < now;
			} catch (IOException e) {
				// not an asset of this cache: left alone
			} finally {
				try {
					if (null != in) in.close();
				} catch (IOException e) {
				}
			}
			if (expired) {
				files[i].delete();
			}
		}
	}

	public void removeAsset(String key) {
		removeAsset(key, null);
	}

	public synchronized void removeAsset(String key, String subdir) {
		fileFor(key, subdir).delete();
	}

	/**
	 * Sets the asset under key to expire expiry milliseconds from now (negative: never).
	 */
	public synchronized void setAssetExpiry(String key, long expiry) {
		byte[] data = getAsset(key);
		if (null != data) {
			putAsset(key, data, expiry);
		}
	}
}
