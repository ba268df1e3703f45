package com.zalrelix.eim.util;

import java.util.Locale;

/**
 * Holds the lower-case language of the default locale.
 */
public class LocaleHolder 
{
	// Singleton
	private static final LocaleHolder INSTANCE = new LocaleHolder();
	public static final LocaleHolder getInstance() { return INSTANCE; }

	
	private final String language;

	private LocaleHolder()
	{
		// Read once when the class loads. Later changes to the default locale are not seen.
		language = Locale.getDefault().getLanguage().toLowerCase();
	}
	
	public String getLanguage() { return language; }
}
