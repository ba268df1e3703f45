package com.zalrelix.eim;

/**
 * 定义用E.I.M的支持的各平台标示
 *
 */
public enum EIMUidService {

	/**
	 * Yahoo! Messenger
	 */
	
    YIM("Yahoo! Messenger"),
	
    /**
     * Windows Live Messenger
     */
	
    MSN("Windows Live Messenger"),
	
    /**
     * Microsoft Live Communications Server
     */
	   
	LCS("Microsoft Live Communications Server"),
	
	/**
	 * IBM Lotus Sametime
	 */
	
	LST("IBM Lotus Sametime"),

    /**
	 * Yahoo Pingbox
	 */
	
	PINGBOX("Yahoo Pingbox");
	
	private final String displayName;
	private EIMUidService(String displayName) {
		this.displayName = displayName;
	}
	
	/**
	 * Returns the constant name (for example "YIM"), not the display name.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
	
	public String getUid() {
		return name();
	}
	
	/**
	 * 从服务名称得到相对的提供者对象
	 * @param name String name
	 * @return EIMUidService, or null if no service matches
	 */

	public static final EIMUidService fromUidString(final String name) {		
		// Matching is exact and case-sensitive on the constant name. A null name matches nothing
		// and yields null.
		for (EIMUidService uid : EIMUidService.values()) {
			if (uid.getUid().equals(name))
				return uid;
		}
		return null;
	}
}
