/*
 * Collects the string keys for owner and contact properties (names, emails, phones, home and work
 * addresses, instant-messaging ids and more), plus two gender values and a date pattern. The class
 * has no methods or state, and each member is a public static final String. The compiler therefore
 * inlines the values into callers, so a changed value only reaches code that is recompiled. Most
 * keys take the form "Str" followed by the field's words.
 */
package com.zalrelix.eim;

/**
 * Users object Property Key. Specific fixed key request for clients.
 * 
 */
public class EIMKeyProp {
	/* date format */
    public static final String FORMAT_DATE = "dd-MM-yyyy HH:mm:ss:SSS";
    
	/* gender */
    public static final String GENDER_MALE = "male";
    /**
     * The gender values are plain lowercase words, not Str-prefixed keys like the rest.
     */
    public static final String GENDER_FEMALE = "female";
	        
    public static final String COMMENT = "StrComment";

    /**
     * The home URL key is "StrUrl" with no Home suffix, while the work one adds "Work".
     */
    public static final String URL_HOME = "StrUrl";
    public static final String URL_WORK = "StrUrlWork";
    
    /* name */
    public static final String NAME_FIRST = "StrNameFirst";
    public static final String NAME_LAST = "StrNameLast";
    public static final String NAME_MIDDLE = "StrNameMiddle";
    public static final String NAME_FULL = "StrNameFull";
    public static final String NAME_NICK = "StrNameNick";
    public static final String NAME_ALIAS = "StrNameAlias";
    
    public static final String GENDER = "StrGender";
    public static final String MARITAL_STATUS = "StrMaritalStatus";
    public static final String BIRTHDAY = "StrBirthday";
    /**
     * BIRTHDAY and DATE_BIRTHDAY are two different keys, "StrBirthday" and "StrDateBirthday".
     */
    public static final String DATE_BIRTHDAY = "StrDateBirthday";
    
    public static final String LANGUAGE = "StrLanguage";
    /**
     * The first language key has no number, and the extra ones end in 2 and 3.
     */
    public static final String LANGUAGE_2 = "StrLanguage2";
    public static final String LANGUAGE_3 = "StrLanguage3";
    
    /* email */
    public static final String EMAIL = "StrEmail";
    /**
     * Likewise the first email key is unnumbered, and the extra ones run from 2 to 4.
     */
    public static final String EMAIL_2 = "StrEmail2";
    public static final String EMAIL_3 = "StrEmail3";   
    public static final String EMAIL_4 = "StrEmail4";   
    
    /* phone numbers */
    public static final String PHONE_HOME = "StrPhoneHome";
    public static final String PHONE_WORK = "StrPhoneWork";
    public static final String PHONE_MOBILE = "StrPhoneMobile";
    public static final String PHONE_PAGER = "StrPhonePager";
    public static final String PHONE_FAX = "StrPhoneFax";
    public static final String PHONE_OTHER = "StrPhoneOther";
        
    public static final String COMPANY = "StrCompany";
    public static final String DATE_ANNIVERSARY = "StrDateAnniversary";
    public static final String TITLE = "StrTitle";
    
    /* location */
    public static final String ADDRESS_HOME = "StrAddressHome";
    public static final String STATE_HOME = "StrStateHome";
    public static final String ZIP_HOME = "StrZipHome";
    public static final String COUNTRY_HOME = "StrCountryHome";
    public static final String CITY_HOME = "StrCityHome";
    
    public static final String ADDRESS_WORK = "StrAddressWork";
    public static final String STATE_WORK = "StrStateWork";
    public static final String ZIP_WORK = "StrZipWork";
    public static final String COUNTRY_WORK = "StrCountryWork";
    public static final String CITY_WORK = "StrCityWork";
    
    /* im info */
    public static final String IM_MSN = "StrImMsn";
    public static final String IM_LSC = "StrImLsc";
    public static final String IM_SAMETIME = "StrImSametime";
    public static final String IM_AIM = "StrImAim";
    public static final String IM_IRC = "StrImIrc";
    public static final String IM_GTALK = "StrImGtalk";
    public static final String IM_SKYPE = "StrImSkype";
    public static final String IM_ICQ = "StrImIcq";
    /**
     * The QQ key is "StrQq", without the "Im" part the other messenger keys carry, so build
     * lookups from this constant rather than from the naming pattern.
     */
    public static final String IM_QQ = "StrQq";
}
