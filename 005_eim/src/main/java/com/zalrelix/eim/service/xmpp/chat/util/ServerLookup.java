package com.zalrelix.eim.service.xmpp.chat.util;

import java.util.Hashtable;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds the host and port of the XMPP server of a domain through the DNS SRV record
 * _xmpp-client._tcp.domain (or the older _jabber._tcp.domain), else the domain itself on port 5222.
 */
public final class ServerLookup {
	private static final int DEFAULT_PORT = 5222;

	private ServerLookup() {
	}

	/**
	 * The host and port found for a domain.
	 */
	public static class Result {
		private final String host;
		private final int port;

		public Result(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		@Override
		public String toString() {
			return host + ":" + port;
		}
	}

	public static Result lookup(String domain) {
		Result result = lookupSrv("_xmpp-client._tcp." + domain);
		if (result == null) {
			result = lookupSrv("_jabber._tcp." + domain);
		}
		return result != null ? result : new Result(domain, DEFAULT_PORT);
	}

	/**
	 * @return the SRV target with the lowest priority value, or null if there is none
	 */
	private static Result lookupSrv(String name) {
		try {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			DirContext context = new InitialDirContext(env);
			try {
				Attributes attributes = context.getAttributes(name, new String[] { "SRV" });
				Attribute srv = attributes.get("SRV");
				if (srv == null) {
					return null;
				}
				Result best = null;
				int bestPriority = Integer.MAX_VALUE;
				for (int i = 0; i < srv.size(); i++) {
					// priority weight port target
					String[] fields = srv.get(i).toString().trim().split("\\s+");
					if (fields.length < 4) {
						continue;
					}
					int priority = Integer.parseInt(fields[0]);
					if (priority < bestPriority) {
						String target = fields[3].endsWith(".") ? fields[3].substring(0, fields[3].length() - 1) : fields[3];
						best = new Result(target, Integer.parseInt(fields[2]));
						bestPriority = priority;
					}
				}
				return best;
			} finally {
				context.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
