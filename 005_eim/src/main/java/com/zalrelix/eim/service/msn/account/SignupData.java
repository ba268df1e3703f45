package com.zalrelix.eim.service.msn.account;

import java.util.List;
import java.util.Map;

/**
 * The script values of the Live signup page that the registration needs: the captcha (Hip)
 * parameters, the password encryption key, random number and SKI, the countries and, once the
 * region script is read, the regions of each country. A value the page lacks stays null.
 */
public class SignupData {

	/**
	 * Where the captcha image is fetched: host, image id and configuration of the Hip object.
	 */
	public static class Hip {
		public final String host;
		public final String id;
		public final String config;

		public Hip(String host, String id, String config) {
			this.host = host;
			this.id = id;
			this.config = config;
		}

		@Override
		public String toString() {
			return "Hip[host=" + host + ", id=" + id + ", config=" + config + "]";
		}
	}

	public static class CountryEntry {
		public final String id;
		public final String name;

		public CountryEntry(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			return id + "=" + name;
		}
	}

	/**
	 * The regions of one country (region id to display name), null when the country has none, and
	 * whether it asks for a postal code.
	 */
	public static class RegionEntry {
		public final Map<String, String> regions;
		public final boolean postalRequired;

		public RegionEntry(Map<String, String> regions, boolean postalRequired) {
			this.regions = regions;
			this.postalRequired = postalRequired;
		}

		@Override
		public String toString() {
			return "Regions[" + regions + ", postalRequired=" + postalRequired + "]";
		}
	}

	public Hip hip;
	public String key;
	public String randomNum;
	public String ski;
	public List<CountryEntry> countries;
	/** Keyed by country id. */
	public Map<String, RegionEntry> regions;

	@Override
	public String toString() {
		return "SignupData[hip=" + hip + ", key=" + key + ", randomNum=" + randomNum + ", ski=" + ski
			+ ", countries=" + countries + ", regions=" + regions + "]";
	}
}
