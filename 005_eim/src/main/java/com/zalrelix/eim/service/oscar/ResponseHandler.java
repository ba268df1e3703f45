/*
 * Converts user profile details between a map keyed by strings and a map keyed by IcqUserDetail
 * fields, in both directions. Four static code tables turn numeric marital status, gender, country
 * and language codes into display names and back. A fifth table pairs the plain-text fields with
 * their string keys. toUserDetails walks the string map, turns names into codes, gathers multi-key
 * values into arrays, parses the birthday into a Date, and then copies the plain-text fields.
 * toStringMap reverses this and turns codes back into names. Static initializers fill every table
 * once, and this class only reads them afterwards.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.service.oscar.client.impl.model.user.detail.UserDetailField;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.icq.IcqUserDetail;
import com.zalrelix.eim.util.EIMManagerDate;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Has only static members and no instances are created, so callers use it as a set of helper
 * functions within the package.
 */
final class ResponseHandler {

    // Marital status codes in details
    private static final Map<Integer, String> maritalStatusNames = new HashMap<>(6);

    static {
        // Mapping code 0 to null lets 0 mean "no value". lookupCode returns 0 for a null or
        // unknown name, and this entry turns 0 back into a null name, so an empty status survives
        // a round trip through both conversions.
        maritalStatusNames.put(0x00, null);
        maritalStatusNames.put(0x0A, "Single");
        maritalStatusNames.put(0x0B, "Close relationships");
        maritalStatusNames.put(0x0C, "Engaged");
        maritalStatusNames.put(0x14, "Married");
        maritalStatusNames.put(0x1E, "Divorced");
        maritalStatusNames.put(0x1F, "Separated");
        maritalStatusNames.put(0x28, "Widowed");
    }

    // Gender codes in details
    private static final Map<Integer, String> genderNames = new HashMap<>(2);

    static {
        // Plays the same role as the zero entry in the marital status table: a missing or
        // unrecognised gender name becomes 0, and 0 becomes null again.
        genderNames.put(0x00, null);
        genderNames.put(0x01, "female");
        genderNames.put(0x02, "male");
    }

    // Country codes in details
    private static final Map<Integer, String> countryNames = new HashMap<>(245);

    static {
        // Zero entry for countries, with the same round-trip role as in the other tables. Both the
        // home country and the work country are converted through this one table.
        countryNames.put(0x0000, null);
        countryNames.put(0x270F, "Other");
        countryNames.put(0x005D, "Afghanistan");
        countryNames.put(0x0163, "Albania");
        countryNames.put(0x00D5, "Algeria");
        countryNames.put(0x02AC, "American Samoa");
        countryNames.put(0x0178, "Andorra");
        countryNames.put(0x00F4, "Angola");
        countryNames.put(0x0065, "Anguilla");
        countryNames.put(0x0066, "Antigua and Barbuda");
        countryNames.put(0x170E, "Antilles");
        countryNames.put(0x0036, "Argentina");
        countryNames.put(0x0176, "Armenia");
        countryNames.put(0x0129, "Aruba");
        countryNames.put(0x00F7, "Ascension Island");
        countryNames.put(0x003D, "Australia");
        countryNames.put(0x002B, "Austria");
        countryNames.put(0x03E2, "Azerbaijan");
        countryNames.put(0x0067, "Bahamas");
        countryNames.put(0x03CD, "Bahrain");
        countryNames.put(0x0370, "Bangladesh");
        countryNames.put(0x0068, "Barbados");
        countryNames.put(0x0078, "Barbuda");
        countryNames.put(0x0177, "Belarus");
        countryNames.put(0x0020, "Belgium");
        countryNames.put(0x01F5, "Belize");
        countryNames.put(0x00E5, "Benin");
        countryNames.put(0x0069, "Bermuda");
        countryNames.put(0x03CF, "Bhutan");
        countryNames.put(0x024F, "Bolivia");
        countryNames.put(0x0183, "Bosnia and Herzegovina");
        countryNames.put(0x010B, "Botswana");
        countryNames.put(0x0037, "Brazil");
        countryNames.put(0x006A, "British Virgin Islands");
        countryNames.put(0x02A1, "Brunei");
        countryNames.put(0x0167, "Bulgaria");
        countryNames.put(0x00E2, "Burkina Faso");
        countryNames.put(0x0101, "Burundi");
        countryNames.put(0x0357, "Cambodia");
        countryNames.put(0x00ED, "Cameroon");
        countryNames.put(0x006B, "Canada");
        countryNames.put(0x00B2, "Canary Islands");
        countryNames.put(0x00EE, "Cape Verde Islands");
        countryNames.put(0x006C, "Cayman Islands");
        countryNames.put(0x00EC, "Central African Republic");
        countryNames.put(0x00EB, "Chad");
        countryNames.put(0x0038, "Chile, Republic of");
        countryNames.put(0x0056, "China");
        countryNames.put(0x02A0, "Christmas Island");
        countryNames.put(0x17D5, "Cocos-Keeling Islands");
        countryNames.put(0x17D6, "Cocos (Keeling) Islands");
        countryNames.put(0x0039, "Colombia");
        countryNames.put(0x0A83, "Comoros");
        countryNames.put(0x00F3, "Congo, Democratic Republic of (Zaire)");
        countryNames.put(0x00F2, "Congo, Republic of the");
        countryNames.put(0x02AA, "Cook Islands");
        countryNames.put(0x01FA, "Costa Rica");
        countryNames.put(0x00E1, "Cote d'Ivoire (Ivory Coast)");
        countryNames.put(0x0181, "Croatia");
        countryNames.put(0x0035, "Cuba");
        countryNames.put(0x0165, "Cyprus");
        countryNames.put(0x01A4, "Czech Republic");
        countryNames.put(0x002D, "Denmark");
        countryNames.put(0x00F6, "Diego Garcia");
        countryNames.put(0x00FD, "Djibouti");
        countryNames.put(0x006D, "Dominica");
        countryNames.put(0x006E, "Dominican Republic");
        countryNames.put(0x0251, "Ecuador");
        countryNames.put(0x0014, "Egypt");
        countryNames.put(0x01F7, "El Salvador");
        countryNames.put(0x00F0, "Equatorial Guinea");
        countryNames.put(0x0123, "Eritrea");
        countryNames.put(0x0174, "Estonia");
        countryNames.put(0x00FB, "Ethiopia");
        countryNames.put(0x012A, "Faeroe Islands");
        countryNames.put(0x01F4, "Falkland Islands");
        countryNames.put(0x02A7, "Fiji");
        countryNames.put(0x0166, "Finland");
        countryNames.put(0x0021, "France");
        countryNames.put(0x170D, "French Antilles");
        countryNames.put(0x0252, "French Guiana");
        countryNames.put(0x02B1, "French Polynesia");
        countryNames.put(0x00F1, "Gabon");
        countryNames.put(0x00DC, "Gambia");
        countryNames.put(0x03E3, "Georgia");
        countryNames.put(0x0031, "Germany");
        countryNames.put(0x00E9, "Ghana");
        countryNames.put(0x015E, "Gibraltar");
        countryNames.put(0x001E, "Greece");
        countryNames.put(0x012B, "Greenland");
        countryNames.put(0x006F, "Grenada");
        countryNames.put(0x024E, "Guadeloupe");
        countryNames.put(0x029F, "Guam, US Territory of");
        countryNames.put(0x01F6, "Guatemala");
        countryNames.put(0x00E0, "Guinea");
        countryNames.put(0x00F5, "Guinea-Bissau");
        countryNames.put(0x0250, "Guyana");
        countryNames.put(0x01FD, "Haiti");
        countryNames.put(0x01F8, "Honduras");
        countryNames.put(0x0354, "Hong Kong");
        countryNames.put(0x0024, "Hungary");
        countryNames.put(0x0162, "Iceland");
        countryNames.put(0x005B, "India");
        countryNames.put(0x003E, "Indonesia");
        countryNames.put(0x0062, "Iran (Islamic Republic of)");
        countryNames.put(0x03C4, "Iraq");
        countryNames.put(0x0161, "Ireland");
        countryNames.put(0x03CC, "Israel");
        countryNames.put(0x0027, "Italy");
        countryNames.put(0x0070, "Jamaica");
        countryNames.put(0x0051, "Japan");
        countryNames.put(0x03C2, "Jordan");
        countryNames.put(0x02C1, "Kazakhstan");
        countryNames.put(0x00FE, "Kenya");
        countryNames.put(0x02AE, "Kiribati");
        countryNames.put(0x0352, "Korea, North");
        countryNames.put(0x0052, "Korea, South");
        countryNames.put(0x03C5, "Kuwait");
        countryNames.put(0x02C2, "Kyrgyzstan");
        countryNames.put(0x0358, "Laos");
        countryNames.put(0x0173, "Latvia");
        countryNames.put(0x03C1, "Lebanon");
        countryNames.put(0x010A, "Lesotho");
        countryNames.put(0x00E7, "Liberia");
        countryNames.put(0x00DA, "Libyan Arab Jamahiriya");
        countryNames.put(0x1005, "Liechtenstein");
        countryNames.put(0x0172, "Lithuania");
        countryNames.put(0x0160, "Luxembourg");
        countryNames.put(0x0355, "Macau");
        countryNames.put(0x0185, "Macedonia (F.Y.R.O.M.)");
        countryNames.put(0x0105, "Madagascar");
        countryNames.put(0x0109, "Malawi");
        countryNames.put(0x003C, "Malaysia");
        countryNames.put(0x03C0, "Maldives");
        countryNames.put(0x00DF, "Mali");
        countryNames.put(0x0164, "Malta");
        countryNames.put(0x02B4, "Marshall Islands");
        countryNames.put(0x0254, "Martinique");
        countryNames.put(0x00DE, "Mauritania");
        countryNames.put(0x00E6, "Mauritius");
        countryNames.put(0x010D, "Mayotte Island");
        countryNames.put(0x0034, "Mexico");
        countryNames.put(0x02B3, "Micronesia, Federated States of");
        countryNames.put(0x0175, "Moldova, Republic of");
        countryNames.put(0x0179, "Monaco");
        countryNames.put(0x03D0, "Mongolia");
        countryNames.put(0x0071, "Montserrat");
        countryNames.put(0x00D4, "Morocco");
        countryNames.put(0x0102, "Mozambique");
        countryNames.put(0x005F, "Myanmar");
        countryNames.put(0x0108, "Namibia");
        countryNames.put(0x02A2, "Nauru");
        countryNames.put(0x03D1, "Nepal");
        countryNames.put(0x001F, "Netherlands");
        countryNames.put(0x0257, "Netherlands Antilles");
        countryNames.put(0x0072, "Nevis");
        countryNames.put(0x02AF, "New Caledonia");
        countryNames.put(0x0040, "New Zealand");
        countryNames.put(0x01F9, "Nicaragua");
        countryNames.put(0x00E3, "Niger");
        countryNames.put(0x00EA, "Nigeria");
        countryNames.put(0x02AB, "Niue");
        countryNames.put(0x1A42, "Norfolk Island");
        countryNames.put(0x002F, "Norway");
        countryNames.put(0x03C8, "Oman");
        countryNames.put(0x005C, "Pakistan");
        countryNames.put(0x02A8, "Palau");
        countryNames.put(0x01FB, "Panama");
        countryNames.put(0x02A3, "Papua New Guinea");
        countryNames.put(0x0253, "Paraguay");
        countryNames.put(0x0033, "Peru");
        countryNames.put(0x003F, "Philippines");
        countryNames.put(0x0030, "Poland");
        countryNames.put(0x015F, "Portugal");
        countryNames.put(0x0079, "Puerto Rico");
        countryNames.put(0x03CE, "Qatar");
        countryNames.put(0x0106, "Reunion Island");
        countryNames.put(0x0028, "Romania");
        countryNames.put(0x1A2D, "Rota Island");
        countryNames.put(0x0007, "Russia");
        countryNames.put(0x00FA, "Rwanda");
        countryNames.put(0x0122, "Saint Helena");
        countryNames.put(0x0073, "Saint Kitts");
        countryNames.put(0x0475, "Saint Kitts and Nevis");
        countryNames.put(0x007A, "Saint Lucia");
        countryNames.put(0x01FC, "Saint Pierre and Miquelon");
        countryNames.put(0x0074, "Saint Vincent and the Grenadines");
        countryNames.put(0x029E, "Saipan Island");
        countryNames.put(0x017A, "San Marino");
        countryNames.put(0x00EF, "Sao Tome and Principe");
        countryNames.put(0x03C6, "Saudi Arabia");
        countryNames.put(0x01BA, "Scotland");
        countryNames.put(0x00DD, "Senegal");
        countryNames.put(0x00F8, "Seychelles");
        countryNames.put(0x00E8, "Sierra Leone");
        countryNames.put(0x0041, "Singapore");
        countryNames.put(0x01A5, "Slovakia");
        countryNames.put(0x0182, "Slovenia");
        countryNames.put(0x02A5, "Solomon Islands");
        countryNames.put(0x00FC, "Somalia");
        countryNames.put(0x001B, "South Africa");
        countryNames.put(0x0022, "Spain");
        countryNames.put(0x005E, "Sri Lanka");
        countryNames.put(0x00F9, "Sudan");
        countryNames.put(0x0255, "Suriname");
        countryNames.put(0x010C, "Swaziland");
        countryNames.put(0x002E, "Sweden");
        countryNames.put(0x0029, "Switzerland");
        countryNames.put(0x03C3, "Syrian Arab Republic");
        countryNames.put(0x0376, "Taiwan");
        countryNames.put(0x02C4, "Tajikistan");
        countryNames.put(0x00FF, "Tanzania");
        countryNames.put(0x0042, "Thailand");
        countryNames.put(0x1A2E, "Tinian Island");
        countryNames.put(0x00E4, "Togo");
        countryNames.put(0x02B2, "Tokelau");
        countryNames.put(0x02A4, "Tonga");
        countryNames.put(0x0075, "Trinidad and Tobago");
        countryNames.put(0x00D8, "Tunisia");
        countryNames.put(0x005A, "Turkey");
        countryNames.put(0x02C5, "Turkmenistan");
        countryNames.put(0x0076, "Turks and Caicos Islands");
        countryNames.put(0x02B0, "Tuvalu");
        countryNames.put(0x0100, "Uganda");
        countryNames.put(0x017C, "Ukraine");
        countryNames.put(0x03CB, "United Arab Emirates");
        countryNames.put(0x002C, "United Kingdom");
        countryNames.put(0x0256, "Uruguay");
        countryNames.put(0x0001, "USA");
        countryNames.put(0x02C7, "Uzbekistan");
        countryNames.put(0x02A6, "Vanuatu");
        countryNames.put(0x017B, "Vatican City");
        countryNames.put(0x003A, "Venezuela");
        countryNames.put(0x0054, "Vietnam");
        countryNames.put(0x007B, "Virgin Islands (USA)");
        countryNames.put(0x01B9, "Wales");
        countryNames.put(0x02A9, "Wallis and Futuna Islands");
        countryNames.put(0x02AD, "Western Samoa");
        countryNames.put(0x03C7, "Yemen");
        countryNames.put(0x017D, "Yugoslavia");
        countryNames.put(0x0EE3, "Yugoslavia - Serbia");
        countryNames.put(0x017E, "Yugoslavia - Montenegro");
        countryNames.put(0x0104, "Zambia");
        countryNames.put(0x0107, "Zimbabwe");
    }

    // Language codes in details
    private static final Map<Integer, String> languageNames = new HashMap<>(245);

    static {
        // Zero entry for languages. It is separate from the -1 that toUserDetails puts in empty
        // language slots, which has no entry here.
        languageNames.put(0x0000, null);
        languageNames.put(0x0037, "Afrikaans");
        languageNames.put(0x003A, "Albanian");
        languageNames.put(0x0001, "Arabic");
        languageNames.put(0x003B, "Armenian");
        languageNames.put(0x0044, "Azerbaijani");
        languageNames.put(0x0048, "Belorussian");
        languageNames.put(0x0002, "Bhojpuri");
        languageNames.put(0x0038, "Bosnian");
        languageNames.put(0x0003, "Bulgarian");
        languageNames.put(0x0004, "Burmese");
        languageNames.put(0x0005, "Cantonese");
        languageNames.put(0x0006, "Catalan");
        languageNames.put(0x003D, "Chamorro");
        languageNames.put(0x0007, "Chinese");
        languageNames.put(0x0008, "Croatian");
        languageNames.put(0x0009, "Czech");
        languageNames.put(0x000A, "Danish");
        languageNames.put(0x000B, "Dutch");
        languageNames.put(0x000C, "English");
        languageNames.put(0x000D, "Esperanto");
        languageNames.put(0x000E, "Estonian");
        languageNames.put(0x000F, "Farci");
        languageNames.put(0x0010, "Finnish");
        languageNames.put(0x0011, "French");
        languageNames.put(0x0012, "Gaelic");
        languageNames.put(0x0013, "German");
        languageNames.put(0x0014, "Greek");
        languageNames.put(0x0046, "Gujarati");
        languageNames.put(0x0015, "Hebrew");
        languageNames.put(0x0016, "Hindi");
        languageNames.put(0x0017, "Hungarian");
        languageNames.put(0x0018, "Icelandic");
        languageNames.put(0x0019, "Indonesian");
        languageNames.put(0x001A, "Italian");
        languageNames.put(0x001B, "Japanese");
        languageNames.put(0x001C, "Khmer");
        languageNames.put(0x001D, "Korean");
        languageNames.put(0x0045, "Kurdish");
        languageNames.put(0x001E, "Lao");
        languageNames.put(0x001F, "Latvian");
        languageNames.put(0x0020, "Lithuanian");
        languageNames.put(0x0041, "Macedonian");
        languageNames.put(0x0021, "Malay");
        languageNames.put(0x003F, "Mandarin");
        languageNames.put(0x003E, "Mongolian");
        languageNames.put(0x0022, "Norwegian");
        languageNames.put(0x0039, "Persian");
        languageNames.put(0x0023, "Polish");
        languageNames.put(0x0024, "Portuguese");
        languageNames.put(0x003C, "Punjabi");
        languageNames.put(0x0025, "Romanian");
        languageNames.put(0x0026, "Russian");
        languageNames.put(0x0027, "Serbo-Croatian");
        languageNames.put(0x0042, "Sindhi");
        languageNames.put(0x0028, "Slovak");
        languageNames.put(0x0029, "Slovenian");
        languageNames.put(0x002A, "Somali");
        languageNames.put(0x002B, "Spanish");
        languageNames.put(0x002C, "Swahili");
        languageNames.put(0x002D, "Swedish");
        languageNames.put(0x002E, "Tagalog");
        languageNames.put(0x0040, "Taiwaness");
        languageNames.put(0x0047, "Tamil");
        languageNames.put(0x002F, "Tatar");
        languageNames.put(0x0030, "Thai");
        languageNames.put(0x0031, "Turkish");
        languageNames.put(0x0032, "Ukrainian");
        languageNames.put(0x0033, "Urdu");
        languageNames.put(0x0034, "Vietnamese");
        languageNames.put(0x0043, "Welsh");
        languageNames.put(0x0035, "Yiddish");
        languageNames.put(0x0036, "Yoruba");
    }

    // Data fields in details
    private static final Map<IcqUserDetail, String> detailFieldNames = new HashMap<>(20);

    static {
        // Every plain-text field is listed here. toUserDetails reads these keys from the string
        // map, toStringMap writes them, and getKnownKeys returns them. Fields that need conversion
        // are handled by name in those methods instead and are not in this table.
        detailFieldNames.put(UserDetailField.NICK_NAME, "StrNameNick");
        detailFieldNames.put(UserDetailField.FIRST_NAME, "StrNameFirst");
        detailFieldNames.put(UserDetailField.LAST_NAME, "StrNameLast");

        detailFieldNames.put(UserDetailField.CELL_PHONE, "StrPhoneMobile");

        detailFieldNames.put(UserDetailField.HOME_STATE, "StrStateHome");
        detailFieldNames.put(UserDetailField.HOME_CITY, "StrCityHome");
        detailFieldNames.put(UserDetailField.HOME_ADDRESS, "StrAddressHome");
        detailFieldNames.put(UserDetailField.HOME_PHONE, "StrPhoneHome");
        detailFieldNames.put(UserDetailField.HOME_PAGE, "StrUrl");
        detailFieldNames.put(UserDetailField.HOME_ZIP, "StrZipHome");

        detailFieldNames.put(UserDetailField.WORK_ADDRESS, "StrAddressWork");
        detailFieldNames.put(UserDetailField.WORK_STATE, "StrStateWork");
        detailFieldNames.put(UserDetailField.WORK_CITY, "StrCityWork");
        detailFieldNames.put(UserDetailField.WORK_COMPANY, "StrCompany");
        detailFieldNames.put(UserDetailField.WORK_POSITION, "StrTitle");
        detailFieldNames.put(UserDetailField.WORK_PHONE, "StrPhoneWork");
        detailFieldNames.put(UserDetailField.WORK_WEB_PAGE, "StrUrlWork");
        detailFieldNames.put(UserDetailField.WORK_ZIP, "StrZipWork");
    }

    /**
     * @return set of all known string detail keys.
     */
    static Set<String> getKnownKeys() {
        // The capacity is the table size plus the eleven keys added by hand below: 18 + 11 = 29
        // entries.
        final Set<String> retVal = new HashSet<>(detailFieldNames.size() + 11);

        // The table's values are distinct strings, so this adds all 18 plain-text keys.
        retVal.addAll(detailFieldNames.values());

        // These eleven keys carry converted values and are handled by name in toUserDetails and
        // toStringMap, not through detailFieldNames, so they have to be listed here by hand to
        // keep the set in step with those methods.
        retVal.add("StrDateBirthday");
        retVal.add("StrGender");
        retVal.add("StrMaritalStatus");

        retVal.add("StrCountryHome");
        retVal.add("StrCountryWork");

        retVal.add("StrLanguage");
        retVal.add("StrLanguage2");
        retVal.add("StrLanguage3");

        retVal.add("StrEmail");
        retVal.add("StrEmail2");
        retVal.add("StrEmail3");

        return retVal;
    }

    /**
     * Returns null both for code 0 and for any code that has no entry, so callers cannot tell the
     * two apart. For example, getCountryName(0x0001) gives "USA".
     */
    static String getCountryName(final int countryCode) {
        return lookupName(countryCode, countryNames);
    }

    /**
     * Reverse lookup by exact, case-sensitive name. "USA" gives 1, while "usa", null or an unknown
     * name gives 0.
     */
    static int getCountryCode(final String countryName) {
        return lookupCode(countryName, countryNames);
    }

    /**
     * getLanguageName(0x000C), which is 12, gives "English". Any code outside the table, including
     * -1, gives null.
     */
    static String getLanguageName(final int languageCode) {
        return lookupName(languageCode, languageNames);
    }

    static int getLanguageCode(final String languageName) {
        return lookupCode(languageName, languageNames);
    }

    static String getGenderName(final int genderCode) {
        return lookupName(genderCode, genderNames);
    }

    /**
     * "male" gives 2 and "female" gives 1. "Male", null or any other string gives 0.
     */
    static int getGenderCode(final String genderName) {
        return lookupCode(genderName, genderNames);
    }

    static String getMaritalStatusName(final int maritalStatusCode) {
        return lookupName(maritalStatusCode, maritalStatusNames);
    }

    static int getMaritalStatusCode(final String maritalStatusName) {
        return lookupCode(maritalStatusName, maritalStatusNames);
    }

    /**
     * The int code is autoboxed to an Integer key. An unmapped code gives null, the same result as
     * a code mapped to null.
     */
    private static String lookupName(final int code, final Map<Integer, String> from) {
        return from.get(code);
    }

    /**
     * Scans every entry, so the cost grows with the table size, which is about 245 for countries.
     * If two codes shared one name, the code returned would depend on HashMap iteration order.
     */
    private static int lookupCode(final String name, final Map<Integer, String> from) {
        // The guard is needed because equals is called on name. A null name skips the loop and
        // falls through to 0.
        if (null != name) {
            for (Entry<Integer, String> codeToName : from.entrySet()) {
                // name.equals also tolerates the null value stored under code 0, so that entry
                // never matches and never causes an exception.
                if (name.equals(codeToName.getValue())) {
                    return codeToName.getKey();
                }
            }
        }
        // Zero is the "no value" code. Every table maps 0 to null, so an unmatched name comes back
        // as a null name when converted back.
        return 0;
    }

    /**
     * Builds the field-keyed map from string keys. Values under the converted keys must be Strings
     * or null, or the casts throw ClassCastException. The result always holds an entry for each of
     * the eight converted fields and for each field in detailFieldNames, with null where the input
     * had nothing. String keys not handled here are dropped. The status argument is passed on to
     * putDetail.
     */
    static Map<IcqUserDetail, ?> toUserDetails(final Map<String, Object> stringDetails, final int status) {
        final Map<IcqUserDetail, Object> details = new HashMap<>(stringDetails.size());

        // Each of these stays null unless its key appears. putDetail then stores null rather than
        // an empty array or a zero code.
        int[] languages = null;
        String[] otherEmails = null;
        Object[] email = null;
        Date birthday = null;
        Integer gender = null;
        Integer maritalStatus = null;

        // Declared as Integer rather than int so that a missing country key stays null and can be
        // told apart from 0, the code for an unknown name.
        Integer countryCode;
        countryCode = null;
        Integer countryCodeWork;
        countryCodeWork = null;

        for (final Entry<String, Object> e : stringDetails.entrySet()) {
            // Keys are compared with equals called on the key, so a null key in stringDetails
            // would throw NullPointerException.
            if (e.getKey().equals("StrEmail")) {
                final String value = (String) e.getValue();
                // Wrapped in a one-element Object array, the shape toStringMap reads back from
                // index 0. A null email value still produces a non-null array holding null.
                email = new Object[]{value};
            } else if (e.getKey().equals("StrEmail2")) {
                // Created by whichever of StrEmail2 or StrEmail3 comes first, because map
                // iteration order is not fixed. A slot whose key never appears stays null. For
                // example, only StrEmail3 present gives {null, value}.
                if (null == otherEmails) {
                    otherEmails = new String[]{null, null};
                }
                otherEmails[0] = (String) e.getValue();
            } else if (e.getKey().equals("StrEmail3")) {
                if (null == otherEmails) {
                    otherEmails = new String[]{null, null};
                }
                otherEmails[1] = (String) e.getValue();
            } else if (e.getKey().equals("StrDateBirthday")) {
                final String value = (String) e.getValue();
                try {
                    // Uses the pattern dd-MM-yyyy HH:mm:ss:SSS, the same pattern toStringMap
                    // formats with, so a birthday written by one method can be read by the other.
                    birthday = EIMManagerDate.getInstance().parseDate(
                            value, "dd-MM-yyyy HH:mm:ss:SSS");
                } catch (final ParseException pe) {
                    // On a bad value the problem is logged and birthday stays null, so the
                    // conversion goes on and BIRTHDAY_DATE is stored as null instead of failing
                    // the whole call.
                    OscarHelper.info("The birthday detail does not represent valid Date object : " + value);
                }
            } else if (e.getKey().equals("StrGender")) {
                // Uses the exact-match lookup. "male" becomes 2, an unknown or null name becomes
                // 0, and a missing StrGender key leaves gender null.
                gender = getGenderCode((String) e.getValue());
            } else if (e.getKey().equals("StrMaritalStatus")) {
                maritalStatus = getMaritalStatusCode((String) e.getValue());
            } else if (e.getKey().equals("StrCountryHome")) {
                // A name not in the country table becomes 0, not null. This differs from a missing
                // StrCountryHome key, which leaves countryCode null.
                countryCode = getCountryCode((String) e.getValue());
            } else if (e.getKey().equals("StrCountryWork")) {
                countryCodeWork = getCountryCode((String) e.getValue());
            } else if (e.getKey().equals("StrLanguage")) {
                // A -1 marks a slot whose key is absent, which differs from 0 for an unknown name.
                // For example, StrLanguage2 = "English" alone gives {-1, 12, -1}.
                if (null == languages) {
                    // 3 - max language count to put to details
                    languages = new int[]{-1, -1, -1};
                }
                languages[0] = getLanguageCode((String) e.getValue());
            } else if (e.getKey().equals("StrLanguage2")) {
                if (null == languages) {
                    // 3 - max language count to put to details
                    languages = new int[]{-1, -1, -1};
                }
                languages[1] = getLanguageCode((String) e.getValue());
            } else if (e.getKey().equals("StrLanguage3")) {
                if (null == languages) {
                    // 3 - max language count to put to details
                    languages = new int[]{-1, -1, -1};
                }
                languages[2] = getLanguageCode((String) e.getValue());
            }
        }
        // These calls run after the loop because the arrays and codes are complete only once every
        // entry has been seen.
        putDetail(details, UserDetailField.EMAIL, email, status);
        putDetail(details, UserDetailField.OTHER_EMAILS, otherEmails, status);
        putDetail(details, UserDetailField.BIRTHDAY_DATE, birthday, status);
        putDetail(details, UserDetailField.GENDER_CODE, gender, status);
        putDetail(details, UserDetailField.MARITAL_STATUS_CODE, maritalStatus, status);
        putDetail(details, UserDetailField.HOME_COUNTRY_CODE, countryCode, status);
        putDetail(details, UserDetailField.WORK_COUNTRY_CODE, countryCodeWork, status);
        putDetail(details, UserDetailField.LANGUAGE_CODES, languages, status);

        // Looks up each plain-text field's string key in the input, so a key that is absent stores
        // null. Values are copied as they are, without any type check.
        for (IcqUserDetail f : detailFieldNames.keySet()) {
            // The cast assumes every key in detailFieldNames is a UserDetailField, which holds for
            // every entry put in the static initializer.
            putDetail(details, (UserDetailField) f, stringDetails.get(detailFieldNames.get(f)), status);
        }

        return details;
    }

    /**
     * Stores value under field and replaces any earlier entry for that field. Null values are
     * stored too, so the key is present even when it has no value.
     */
    private static void putDetail(final Map<IcqUserDetail, Object> map, final UserDetailField field, final Object value,
            final int status) {
        map.put(field, value);
    }

    /**
     * Reverses toUserDetails. Every key must be a UserDetailField, or the cast throws
     * ClassCastException. For converted fields, a value of an unexpected type, null included, is
     * skipped and no key is written. Plain-text fields are copied whatever their value. Fields
     * with no string name are dropped.
     */
    static Map<String, Object> toStringMap(final Map<? extends IcqUserDetail, ?> details) {
        final Map<String, Object> retVal = new HashMap<>(details.size());

        for (Entry<? extends IcqUserDetail, ?> e : details.entrySet()) {
            final UserDetailField key = (UserDetailField) e.getKey();
            final Object value = e.getValue();

            if (UserDetailField.EMAIL == key) {
                if (value instanceof Object[]) {
                    // Only the first element is read, which matches the one-element array that
                    // toUserDetails builds.
                    retVal.put("StrEmail", ((Object[]) value)[0]);
                }
            } else if (UserDetailField.OTHER_EMAILS == key) {
                // A one-element array gives only StrEmail2. Elements past the second are ignored.
                if (value instanceof String[]) {
                    final String[] values = (String[]) value;
                    if (null != values && 0 < values.length) {
                        retVal.put("StrEmail2", values[0]);
                        if (1 < values.length) {
                            retVal.put("StrEmail3", values[1]);
                        }
                    }
                }
            } else if (UserDetailField.BIRTHDAY_DATE == key) {
                if (value instanceof Date) {
                    Date birthday = (Date) value;

                    // Formats with the same pattern that toUserDetails parses, so the output can
                    // be read back.
                    retVal.put("StrDateBirthday", EIMManagerDate.getInstance().formatDate(
                            birthday, "dd-MM-yyyy HH:mm:ss:SSS"));
                }
            } else if (UserDetailField.GENDER_CODE == key) {
                if (value instanceof Integer) {
                    // Code 0 or an unknown code gives a null name, but the StrGender key is still
                    // written, with null as its value.
                    retVal.put("StrGender", getGenderName(((Integer) value).intValue()));
                }
            } else if (UserDetailField.MARITAL_STATUS_CODE == key) {
                if (value instanceof Integer) {
                    retVal.put("StrMaritalStatus", getMaritalStatusName(((Integer) value).intValue()));
                }
            } else if (UserDetailField.HOME_COUNTRY_CODE == key || UserDetailField.WORK_COUNTRY_CODE == key) {
                if (value instanceof Integer) {
                    final int ccode = ((Integer) value).intValue();
                    // One branch serves both country fields and picks the output key from
                    // whichever field matched. Code 0 gives a null country name.
                    retVal.put(UserDetailField.HOME_COUNTRY_CODE == key ? "StrCountryHome" : "StrCountryWork",
                            getCountryName(ccode));
                }
            } else if (UserDetailField.LANGUAGE_CODES == key) {
                // Only the first three codes are read, in order, and each slot is written only if
                // the array is long enough. Slots of -1 from toUserDetails have no table entry, so
                // they come back as null. For example, {-1, 12, -1} gives StrLanguage null,
                // StrLanguage2 "English" and StrLanguage3 null.
                if (value instanceof int[]) {
                    final int[] lcodes = (int[]) value;
                    if (0 < lcodes.length) {
                        retVal.put("StrLanguage", getLanguageName(lcodes[0]));
                        if (1 < lcodes.length) {
                            retVal.put("StrLanguage2", getLanguageName(lcodes[1]));
                            if (2 < lcodes.length) {
                                retVal.put("StrLanguage3", getLanguageName(lcodes[2]));
                            }
                        }
                    }
                }
            } else {
                // Falls back to the plain-text table. A field that none of the branches above
                // handles and that has no entry here is left out of the result.
                final String stringKey = detailFieldNames.get(key);
                if (null != stringKey) {
                    retVal.put(stringKey, value);
                }
            }
        }

        return retVal;
    }
}
