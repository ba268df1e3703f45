/*
 * Holds the data of a mail-notify reply: last receive time, last tid, total count, the query
 * string, and a list of MailThread entries, each with its own list of MailSender entries. Threads
 * and senders are added one at a time and read back through iterators over unmodifiable views.
 * isNewMailPacket links a result to a MailNotifyRequest built with PREFIX by testing the packet
 * id. getChildElementXML writes only an empty query element, so none of the stored data appears in
 * the serialized form.
 */
package com.zalrelix.eim.service.xmpp.error;


import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailNotifyResult extends IQ {
	private long lastReceiveTime;
	private long lastTid;
	private long totalCount;
	private String query;		
	/**
	 * CopyOnWriteArrayList gives each iterator a snapshot, so a thread added while a caller
	 * iterates is not seen by that iterator and causes no ConcurrentModificationException.
	 */
	private final List<MailThread> threads = new CopyOnWriteArrayList<MailThread>(); 

	public void setLastReceiveTime(long lastReceiveTime) {
		this.lastReceiveTime = lastReceiveTime;
	}
	
		
	public long getLastReceiveTime() {
		return lastReceiveTime;
	}

	public long getLastTid() {
		return lastTid;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public String getQuery() {
		return query;
	}

	public void setLastTid(long lastTid) {
		this.lastTid = lastTid;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Iterator<MailThread> iterateThreads()
	{
		synchronized(threads){
			// The iterator's remove throws UnsupportedOperationException, and iteration runs over
			// the list's contents as of this call.
			return Collections.unmodifiableList(threads).iterator();
		}
	}

	public void addThread(MailThread th)
	{
		synchronized(threads){
			((List) threads).add(th);
		}
	}
	
	/**
	 * Returns true only for packet ids that start with MailNotifyRequest.PREFIX, as set by that
	 * class's prefixed constructors; if getPacketId returns null, startsWith throws
	 * NullPointerException.
	 */
	public boolean isNewMailPacket(){
		return getPacketId().startsWith(MailNotifyRequest.PREFIX);
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		// Only the namespace is written, so the counts, query and threads stored here are not part
		// of the output.
		sb.append("<query xmlns=\"google:mail:notify\"/>");
		return sb.toString();
	}
	
	/**
	 * One thread entry filled through its setters; until they are set, the reference fields stay
	 * null and timestamp and count stay zero.
	 */
	public static class MailThread {
		private String threadId = null;
		private String snippet = null;
		private String sender = null;
		private long timestamp;
		private String tid;
		private int count;
		private Date date;
		private String subject;

		/**
		 * Iterated and appended the same way as the outer threads list: snapshot iterators, with
		 * removal rejected through the unmodifiable view.
		 */
		private final List<MailThread.MailSender> senders = new CopyOnWriteArrayList<MailThread.MailSender>();
		
		public MailThread(){
		}
		
		public String getThreadId() {
			return threadId;
		}

		public void setThreadId(String threadId) {
			this.threadId = threadId;
		}

		public String getSnippet() {
			return snippet;
		}

		public void setSnippet(String snippet) {
			this.snippet = snippet;
		}

		public String getSender() {
			return sender;
		}

		public void setSender(String sender) {
			this.sender = sender;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public void setTid(String tid) {
			this.tid = tid;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getTid() {
			return tid;
		}
		
		public int getCount() {
			return count;
		}
		
		public Date getDate() {
			return date;
		}	
		
		public String getSubject() {
			return subject;
		}

		public Iterator<MailThread.MailSender> iterateSenders()
		{
			synchronized(senders){
				return Collections.unmodifiableList(senders).iterator();
			}
		}

		public void addSender(MailSender sender)
		{
			synchronized(senders){
				((List) senders).add(sender);
			}
		}

		/**
		 * Per-sender counts within a thread; unreadCount and messageCount stay zero until set.
		 */
		public static class MailSender {
			private String address;
			private String name;
			private int unreadCount;
			private int messageCount;
			public String getAddress() {
				return address;
			}
			public String getName() {
				return name;
			}
			public int getUnreadCount() {
				return unreadCount;
			}
			public int getMessageCount() {
				return messageCount;
			}
			
			public void setAddress(String address) {
				this.address = address;
			}
			public void setName(String name) {
				this.name = name;
			}
			public void setUnreadCount(int unreadCount) {
				this.unreadCount = unreadCount;
			}
			public void setMessageCount(int messageCount) {
				this.messageCount = messageCount;
			}
		}
	}	
	
}
