/*
 * Plain record for a proxy holding its uid, ip, attributes, name and type, with a toString that
 * lists all five.
 */
package qnext.client.internal;

public class ProxyDescription
{
	public int		UID;

	public String	ip;

	public int		attributes;

	public String	name;

	public int		proxyType;

	@Override
	public String toString() {
		return "ProxyDescription{" +
				"UID=" + UID +
				", ip='" + ip + '\'' +
				", attributes=" + attributes +
				", name='" + name + '\'' +
				", proxyType=" + proxyType +
				'}';
	}
}
