/*
 * Parses an inbound PING packet into the ping interval and the keep-alive interval, both in
 * milliseconds. Key 143 gives the ping time and key 144 the keep-alive time, in minutes. Unknown
 * keys are logged only when logParseUnused is set.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.packet.YimPacket.PacketPair;

import java.util.Enumeration;

public final class PingRequest extends SessionEvent
{
	private final long timePing, timeKeepAlive;

	private PingRequest(InboundPacket ip, long timeKA, long timePing)
	{
		super(PacketType.Ping, ip);

		this.timeKeepAlive = timeKA;
		this.timePing = timePing;
	}

	@Override
	boolean isSupportedAction(MessageType ap)
	{
		return (MessageType.PING == ap);
	}

	public long getTimePing()
	{
		return (timePing);
	}

	public long getTimeKeepAlive()
	{
		return (timeKeepAlive);
	}

	@Override
	public String toString()
	{
		return (super.toString() + ", timePing=" + timePing + ", timeKeepAlive=" + timeKeepAlive);
	}

	static final SessionEvent parse(InboundPacket ip)
	{
		Enumeration   ePairs = ip.getPairs();
		PacketPair    pair;

		// These defaults, in minutes, are kept when a key is absent or its value is not a usable
		// long.
		long timeKA = 1, timePing = 60;      // minutes


		while(ePairs.hasMoreElements()) {
			pair = (PacketPair) ePairs.nextElement();

			switch (pair.getKey()) {
			case 143:
				timePing = pair.getLongValueOr(timePing);
				break;
			case 144:
				timeKA = pair.getLongValueOr(timeKA);
				break;

			default:
				if(logParseUnused)
					logUnusedPair(ip.getAction(), pair);

				break;
			}
		}

		// Converts minutes to milliseconds after the loop. For example, the default 60 becomes
		// 3,600,000 and the keep-alive 1 becomes 60,000.
		timePing *= 60 * 1000;
		timeKA *= 60 * 1000;

		return (new PingRequest(ip, timeKA, timePing));
	}
}
