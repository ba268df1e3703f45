package com.zalrelix.filescan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps an index of the files and folders under its filters, walking them on a background thread
 * pass after pass: new and changed files are (re)entered, vanished ones dropped. A pause follows
 * each file and each pass so the scan stays in the background.
 */
public class BackgroundFileScanner implements Runnable {
	private static ThreadGroup threadGroup = null;

	private final BackgroundFileAdapter adapter;
	private final String name;
	private final List filters = new ArrayList();
	private final TreeMap index = new TreeMap();
	private final Set descent = new HashSet();
	private final API api = new API();
	private volatile long delayBetweenFiles = 0;
	private volatile long delayBetweenPasses = 60000;
	private volatile boolean closed = false;
	private Thread thread;

	/**
	 * The thread group the scanner threads are made in.
	 */
	public static void setThreadGroup(ThreadGroup group) {
		threadGroup = group;
	}

	public BackgroundFileScanner(BackgroundFileAdapter adapter, String name) {
		this.adapter = adapter;
		this.name = name;
	}

	public synchronized void addFileFilter(BackgroundFilter filter) {
		filters.add(filter);
	}

	public void setDelayBetweenFiles(long ms) {
		delayBetweenFiles = ms;
	}

	public void setDelayBetweenPasses(long ms) {
		delayBetweenPasses = ms;
	}

	public API getAPI() {
		return api;
	}

	public synchronized void start() {
		if (null == thread) {
			thread = (null == threadGroup) ? new Thread(this, name) : new Thread(threadGroup, this, name);
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Stops the scan; the index stays readable.
	 */
	public void close() {
		closed = true;
		Thread t;
		synchronized (this) {
			t = thread;
			notifyAll();
		}
		if (null != t) {
			t.interrupt();
		}
	}

	private boolean stopping() {
		return closed || adapter.isEnding();
	}

	/**
	 * Sleeps for ms, or until close; false when the scan is to stop.
	 */
	private boolean pause(long ms) {
		if (ms > 0 && !stopping()) {
			synchronized (this) {
				try {
					wait(ms);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return !stopping();
	}

	public void run() {
		while (!stopping()) {
			Set seen = new HashSet();
			Object[] all;
			synchronized (this) {
				all = filters.toArray();
			}
			for (int i = 0; i < all.length && !stopping(); i++) {
				BackgroundFilter filter = (BackgroundFilter) all[i];
				String root = canonical(filter.getRoot());
				descent.add(root);
				try {
					scan(filter, filter.getRoot(), seen);
				} finally {
					descent.remove(root);
				}
			}
			if (stopping()) {
				break;
			}
			api.retain(seen);
			if (!pause(delayBetweenPasses)) {
				break;
			}
		}
	}

	private void scan(BackgroundFilter filter, File folder, Set seen) {
		File[] children = folder.listFiles();
		if (null == children) {
			return;
		}
		for (int i = 0; i < children.length && !stopping(); i++) {
			File child = children[i];
			boolean directory = child.isDirectory();
			if (filter.accept(child.getName())) {
				seen.add(child.getAbsolutePath());
				api.update(child);
				if (!pause(delayBetweenFiles)) {
					return;
				}
			}
			if (directory && filter.isRecursive()) {
				String key = canonical(child);
				if (descent.add(key)) {
					try {
						scan(filter, child, seen);
					} finally {
						descent.remove(key);
					}
				}
			}
		}
	}

	private static String canonical(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * The index of a scanner, by absolute path.
	 */
	public class API {
		/**
		 * The entry of file, or null when it is not in the index.
		 */
		public FileEntry get(File file) {
			synchronized (index) {
				return (FileEntry) index.get(file.getAbsolutePath());
			}
		}

		/**
		 * Enters file (as it is now) at once, without waiting for the next pass. parent and data
		 * are not used by this index.
		 */
		public FileEntry add(File file, Object parent, Object data) {
			return update(file);
		}

		public void remove(FileEntry entry) {
			synchronized (index) {
				index.remove(entry.getPath());
			}
		}

		/**
		 * Visits the entries in path order: all of them, or those at and under start. With
		 * foldersOnly only folders are visited.
		 */
		public void iterate(File start, boolean foldersOnly, FileCollectionIterate visitor) {
			Object[] entries;
			synchronized (index) {
				entries = index.values().toArray();
			}
			String prefix = (null == start) ? null : start.getAbsolutePath();
			visitor.startProcess();
			for (int i = 0; i < entries.length; i++) {
				FileEntry entry = (FileEntry) entries[i];
				if (foldersOnly && !entry.isFolder()) {
					continue;
				}
				if (null != prefix && !entry.getPath().equals(prefix) && !entry.getPath().startsWith(prefix + File.separator)) {
					continue;
				}
				if (!visitor.process(entry)) {
					break;
				}
			}
		}

		FileEntry update(File file) {
			if (!file.exists()) {
				return null;
			}
			String path = file.getAbsolutePath();
			synchronized (index) {
				FileEntry entry = (FileEntry) index.get(path);
				if (null == entry || !entry.isCurrent(file)) {
					entry = new FileEntry(file);
					index.put(path, entry);
				}
				return entry;
			}
		}

		/**
		 * Drops the entries that the last pass did not see.
		 */
		void retain(Set seen) {
			synchronized (index) {
				for (Iterator it = index.keySet().iterator(); it.hasNext();) {
					if (!seen.contains(it.next())) {
						it.remove();
					}
				}
			}
		}
	}
}
