package com.zalrelix.commonutil.io.net;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.CommonUtilLog;
import com.zalrelix.commonutil.lang.base.BitUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helper class to hold various {@link InetAddress} collected from the local machine. <br>
 */
public final class ListAddress {
	// Possible values for ListAddress filter mask.

	// Address version
	public static final int VER_IP4 = 0x01;
	public static final int VER_IP6 = 0x02;
	public static final int VER_ALL = VER_IP4 | VER_IP6;

	// Address type
	public static final int TYPE_LOCAL_SITE = 0x04;
	public static final int TYPE_LOCAL_LINK = 0x08;
	public static final int TYPE_LOOPBACK = 0x10;
	public static final int TYPE_WILDCARD = 0x20;
	public static final int TYPE_NOT_EXTERNAL = TYPE_LOCAL_SITE | TYPE_LOCAL_LINK | TYPE_LOOPBACK | TYPE_WILDCARD;

	public static final int TYPE_EXTERNAL = 0x40;

	public static final int TYPE_MULTICAST = 0x80;

	public static final int TYPE_ALL = TYPE_NOT_EXTERNAL | TYPE_EXTERNAL | TYPE_MULTICAST;

	// All types
	public static final int ALL = VER_ALL | TYPE_ALL;

	private static final ILogger LOGGER = CommonUtilLog.getLogger();

	private static final String TAG = "Net";

	private static final boolean INFO_ENABLED = LOGGER.canLogInfo(TAG);

	/* has to be a set to remove repetitions of InetAddress instances. */
	private final Set<InetAddress> addresses;

	/**
	 * Specific constructor passing directly a list of {@link InetAddress}.<br>
	 * 
	 * @param addresses
	 *            - set of all possible addresses on this machine.
	 * @param makeCopy
	 *            - indicate if the Set of addresses must be copied into an unmodifiable set.
	 * @throws NullPointerException
	 *             - if listAddress is null
	 */
	private ListAddress(Set<InetAddress> addresses, boolean makeCopy) {
		// Every public constructor stores an unmodifiable set, so getListAddress can hand out the
		// internal set directly.
		if (null == addresses) {
			throw new NullPointerException("listAddress");
		}

		if (makeCopy) {
			// Copying into a LinkedHashSet keeps the caller's iteration order. The preferred address
			// then follows that order.
			this.addresses = Collections.unmodifiableSet(new LinkedHashSet<InetAddress>(addresses));
		} else {
			this.addresses = addresses;
		} // else
	}

	/**
	 * Specific constructor passing directly a list of {@link InetAddress}.<br>
	 * 
	 * @throws NullPointerException
	 *             - if listAddress is null
	 */
	public ListAddress(Set<InetAddress> listAddress) throws NullPointerException {
		this(listAddress, true);
	}

	/**
	 * Specific constructor passing directly an array of {@link InetAddress}.<br>
	 * 
	 * @throws NullPointerException
	 *             - if listAddress is null
	 */
	public ListAddress(InetAddress[] listAddress) throws NullPointerException {
		// No second copy is needed, since asSet already builds a fresh unmodifiable set.
		this(asSet(listAddress), false);
	}

	/**
	 * Number of {@link InetAddress} we can identify on this machine.
	 * 
	 * @return the size of list address.
	 */
	public int getSize() {
		return addresses.size();
	}

	/**
	 * @return the listAddress
	 */
	public Set<InetAddress> getListAddress() {
		return addresses;
	}

	public Set<InetAddress> getListAddressFilter(final int filterMask) throws IllegalArgumentException {
		// walk thru the internal set and filter out the addresses satisfying any of excluded bit type(s)
		final int includeMask = filterMask & ALL;
		final boolean addVer4 = BitUtil.isSet(includeMask, VER_IP4);
		final boolean addVer6 = BitUtil.isSet(includeMask, VER_IP6);

		// Excluding both IP versions would return nothing, so it is rejected.
		if ((true == addVer4) && (true == addVer6)) {
			throw new IllegalArgumentException("Invalid include mask " + includeMask);
		}

		final boolean addEx = BitUtil.isSetAll(includeMask, TYPE_NOT_EXTERNAL);
		final boolean addIn = BitUtil.isSetAll(includeMask, TYPE_EXTERNAL);

		// Excluding both the whole non-external group and the external bit is rejected for the
		// same reason.
		if (addEx && addIn) {
			throw new IllegalArgumentException("Invalid include mask " + includeMask);
		}

		// A mask of 0 returns the internal set itself, not a filtered copy.
		if (0 == includeMask) { // default mask
			return getListAddress();
		} else {
			if (addresses.size() <= 0) {
				return Collections.emptySet();
			}

			// This is only an initial capacity. The set grows when more addresses pass the filter.
			final Set<InetAddress> toReturn = new LinkedHashSet<InetAddress>(addresses.size() / 2);

			for (InetAddress address : addresses) {
				// let compute its type first
				final int addressType = addressType(address);

				if (false == BitUtil.isSet(addressType, includeMask)) {
					// not filter it ON
					toReturn.add(address);
				} // if to reject
			} // for each address

			return toReturn;
		} // else from 0 include mask
	}

	public Set<String> getListAddressFilterStr(int filterMask) throws IllegalArgumentException {
		Set<InetAddress> list = getListAddressFilter(filterMask);
		if (list.size() <= 0) {
			return Collections.emptySet();
		}

		final Set<String> toReturn = new LinkedHashSet<String>(list.size());

		for (InetAddress address : list) {
			toReturn.add(address.getHostAddress());
		}

		return toReturn;
	}

	public Set<InetAddress> getListAddressExternal(int additionalFilter) throws IllegalArgumentException {
		// The non-external bits are added so that only external addresses remain. Adding
		// TYPE_EXTERNAL to additionalFilter makes the filter throw.
		return getListAddressFilter(additionalFilter | TYPE_NOT_EXTERNAL);
	}

	public Set<String> getListAddressExternalStr(int additionalFilter) throws IllegalArgumentException {
		return getListAddressFilterStr(additionalFilter | TYPE_NOT_EXTERNAL);
	}

	/**
	 * Preferred address to use on this machine.<br>
	 * 
	 * @return the preferred {@link InetAddress} to use on this machine.
	 */
	public final InetAddress getAddressPreferred() {
		final InetAddress preferredAddress = preferredAddress();
		if (INFO_ENABLED) {
			LOGGER.traceInfo(TAG, ("Use preferred address: " + preferredAddress));
		} // if to trace

		return preferredAddress;
	}

	@Override
	public String toString() {
		final InetAddress preferredAddress = preferredAddress();
		String toReturn = DbgEx.toString("Preferred: " + ((null != preferredAddress) ? preferredAddress : "Unknown")
				+ ", list:", addresses, 0);

		return toReturn;
	}

	/**
	 * Retrieves all {@link InetAddress} accessible from this local machine. <br>
	 * 
	 * @return the list of available addresses this machine.
	 */
	public static final ListAddress getMachine() {
		Set<InetAddress> listInterfaceAddresses = null;
		try {
			// true here also keeps loopback addresses.
			listInterfaceAddresses = listInterfaceAddresses(true);
		} catch (Exception exception) {
			LOGGER.traceErr(TAG, exception);
		} // catch

		try {
			// Falls back to the local host only when listing failed or found no interfaces. An
			// empty list of addresses stays empty.
			if (null == listInterfaceAddresses) {
				listInterfaceAddresses = Collections.singleton(InetAddress.getLocalHost());
			} // if no interface address, fall back to local host
		} catch (Exception exception) {
			LOGGER.traceErr(TAG, exception);
		} // catch

		// If both lookups failed, the result is an empty ListAddress rather than null.
		final Set<InetAddress> toInject = ((null == listInterfaceAddresses) ? Collections.emptySet()
				: Collections.unmodifiableSet(listInterfaceAddresses));

		return new ListAddress(toInject);
	}

	private static final int addressType(final InetAddress address) {
		int type = 0;

		if (address.isSiteLocalAddress()) {
			type |= TYPE_LOCAL_SITE;
		}

		if (address.isLinkLocalAddress()) {
			type |= TYPE_LOCAL_LINK;
		}

		if (address.isLoopbackAddress()) {
			type |= TYPE_LOOPBACK;
		}

		if (address.isAnyLocalAddress()) {
			type |= TYPE_WILDCARD;
		}

		// External means none of the local or loopback bits are set. Multicast and version bits
		// are added after, so they never count against this test.
		if (0 == (type & TYPE_NOT_EXTERNAL)) {
			type = TYPE_EXTERNAL;
		}

		if (address.isMulticastAddress()) {
			type |= TYPE_MULTICAST;
		}

		if (address instanceof Inet4Address) {
			type |= VER_IP4;
		} else if (address instanceof Inet6Address) {
			type |= VER_IP6;
		} // else from ip6

		return type;
	}

	private static final boolean isExternal(InetAddress address) {
		return ((false == address.isLoopbackAddress()) && (false == address.isSiteLocalAddress())
				&& (false == address.isLinkLocalAddress()) && (false == address.isAnyLocalAddress()));
	}

	private static final Set<InetAddress> asSet(InetAddress[] listAddress) {
		if (null == listAddress) {
			throw new NullPointerException("listAddress");
		}

		if (listAddress.length <= 0) {
			return Collections.emptySet();
		}

		return Collections.unmodifiableSet(new LinkedHashSet<InetAddress>(Arrays.asList(listAddress)));
	}

	/**
	 * Picks the first external address in iteration order. Failing that, it picks the first
	 * non-loopback one, and failing that, the first address. For [loopback, site-local, external]
	 * it returns the external one. For [loopback, site-local] it returns the site-local one. For
	 * [loopback] it returns the loopback. It returns null when the set is empty.
	 */
	private final InetAddress preferredAddress() {
		if (addresses.size() <= 0) {
			return null;
		} // determine what would be our 'internet' address
			// we need to walk the list of addresses, and will
			// check if some are 'loopback' (use them as last chance)

		InetAddress toReturn = null;
		for (InetAddress address : addresses) {
			if (false != address.isLoopbackAddress()) {
				// skip loopback addresses, they are only used as last chance
				continue;
			} // if to use loopback

			// let store this address as the default one
			if (null == toReturn) {
				toReturn = address;
			}

			if (isExternal(address)) {
				// use it directly
				// expected to be the internet address
				toReturn = address;
				break;
			} // if to check site local or link local
		} // for each address we have collected

		if (null == toReturn) {
			// there is no external address we may use
			// use the first one (loopback one)
			toReturn = addresses.iterator().next();
		} // if no internet address

		return toReturn;
	}

	private static final void collectAddresses(Enumeration<NetworkInterface> enumerator, boolean onlyLocalLoopback,
			Collection<InetAddress> collector) {
		if (null == enumerator) {
			return;
		} // if no enumerator

		while (enumerator.hasMoreElements()) {
			// all interface
			final NetworkInterface networkInterface = enumerator.nextElement();
			if (INFO_ENABLED) {
				LOGGER.traceInfo(TAG, ("NetworkInterface '" + networkInterface.getDisplayName() + "' ["
						+ networkInterface.getName() + "]"));
			} // if to trace debug

			// retrieve all possible internet address
			final Enumeration<InetAddress> ipAddresses = networkInterface.getInetAddresses();
			while (ipAddresses.hasMoreElements()) {
				// this interface all possible addresses (hard to understand but that's an enumeration of addresses)
				final InetAddress address = ipAddresses.nextElement();
				if (INFO_ENABLED) {
					LOGGER.traceInfo(TAG, DbgEx.toString("" + address, address, 0));
				} // if to trace debug

				String sAddress = address.getHostAddress();
				// Any address whose text contains ':' is skipped, so no IPv6 address is ever
				// collected.
				if (-1 != sAddress.indexOf(":")) {
					// this is ipv6 address reject it
					continue;
				}

				// loopback addresses are only collected when requested
				if ((true == onlyLocalLoopback) || (false == address.isLoopbackAddress())) {
					// add it to the list
					if (false == collector.add(address)) {
						// a default address is already in
						LOGGER.traceWarn(TAG, ("Cannot add address '" + address + "' from network interface: "
								+ networkInterface));
					} // if already defined
				} // if to collect the address
			} // for each internet address on this interface
		} // for each available network interface
	}

	private static final Set<InetAddress> listInterfaceAddresses(boolean onlyLocalLoopback) throws SocketException {
		// Let introspect the machine for all its network interfaces and we can eventually
		// choose one of those in order to return its InetAddress as return value.
		Enumeration<NetworkInterface> listInterfaces = NetworkInterface.getNetworkInterfaces();
		// Returns null instead of an empty set so that getMachine can fall back to the local host.
		if (null == listInterfaces) {
			LOGGER.traceErr(TAG, "Cannot find any network interface", false);
			return null;
		} // does not have any interface?

		// collect all values, a value may be repeated
		// but set will clean all duplications
		final Set<InetAddress> collectedAddress = new LinkedHashSet<InetAddress>();
		collectAddresses(listInterfaces, onlyLocalLoopback, collectedAddress);

		return collectedAddress;
	}
}
