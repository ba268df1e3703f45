/*
 * Runs a user search with several criteria through "/json/red_search_users" and converts the
 * matching accounts into Contact objects. The constructor maps each SearchCriteria to a
 * SearchItemTo with toSearchItems, encodes the collection with a DetailsEncoder and sends it as
 * "searchitems". parseResponse walks the reply's "users" list and uses the small *ToString helpers
 * to turn nullable JSON values into strings, with "" standing for a missing value.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import qnext.search.Contact;
import qnext.search.SearchCriteria;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.json.DetailsEncoder;
import qnext.client.redirect.messages.SearchItemTo;

public class SearchUsersRequest extends JsonRequest implements Executable {

    public SearchUsersRequest(
            Redirect manager,
            RedirectSession context,
            URL serverURL,
            SearchCriteria[] criteria) {
        super(manager, context, serverURL, "/json/red_search_users");

        // A null criteria array sends no "searchitems" parameter at all. An empty array still
        // encodes and sends an empty collection.
        if (criteria != null) {
            Collection searchItems = toSearchItems(criteria);
            String encoded = new DetailsEncoder("qnext").encode(searchItems);
            logger.info("encoding search request into codec: " + encoded);
            this.putParam("searchitems", encoded, true);
        }
    }

    /**
     * Produces exactly one SearchItemTo per criterion, in input order, so item i always
     * corresponds to criteria[i].
     */
    Collection toSearchItems(SearchCriteria[] criteria) {
        ArrayList items = new ArrayList();

        for (int i = 0; i < criteria.length; i++) {
            SearchCriteria src = criteria[i];
            SearchItemTo si1 = new SearchItemTo();

            // Operator code 2 maps to "OR" and every other value, including 0 or 1, maps to "AND".
            if (src.getOperator() == 2) {
                si1.setOperator("OR");
            } else {
                si1.setOperator("AND");
            }

            // Only an exact-match flag of 1 requests an exact match; any other number means a
            // partial match.
            if (src.isExactMatch() == 1) {
                si1.setExactMatch(true);
            } else {
                si1.setExactMatch(false);
            }

            // items without a value are still added, just without a field
            if (criteria[i].getValue() != null) {
                // Field type codes map to server field names. A code not listed, such as 8 or 13,
                // falls through the switch and leaves the item with operator and match flag but no
                // field name or value, just like a null value.
                switch (criteria[i].getFieldType()) {

                    case 1:
                        si1.setFieldName("UID");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 2:
                        si1.setFieldName("USER_NAME");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 3:
                        si1.setFieldName("FIRST_NAME");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 4:
                        si1.setFieldName("LAST_NAME");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 5:
                        si1.setFieldName("MIDDLE_NAME");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 6:
                        si1.setFieldName("EMAIL");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 7:
                        si1.setFieldName("MALE");
                        // Only the text "1" becomes "true"; "0", "" and any other text become
                        // "false". This matches the "1" that booleanToString produces for a male
                        // user in replies.
                        if (criteria[i].getValue().length() > 0
                                && criteria[i].getValue().equalsIgnoreCase("1")) {
                            si1.setFieldValue("true");
                        } else {
                            si1.setFieldValue("false");
                        }
                        break;

                    case 9:
                        si1.setFieldName("COUNTRY");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 10:
                        si1.setFieldName("CITY");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 11:
                        si1.setFieldName("PROVINCE");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 12:
                        si1.setFieldName("ADDRESS");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 14:
                        si1.setFieldName("HOME_PHONE");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 15:
                        si1.setFieldName("BUSINESS_PHONE");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 16:
                        si1.setFieldName("CELL_PHONE");
                        si1.setFieldValue(criteria[i].getValue());
                        break;

                    case 17:
                        si1.setFieldName("FAX_NUMBER");
                        si1.setFieldValue(criteria[i].getValue());
                        break;
                }
            }

            items.add(si1);
        }

        return items;
    }

    /**
     * Missing text fields become "" so every Contact field is non-null.
     */
    String nullToEmpty(String arg) {
        if (arg == null) {
            return "";
        } else {
            return arg;
        }
    }

    /**
     * An Integer is rendered in decimal, and null gives "".
     */
    String intToString(Integer arg) {
        if (arg == null) {
            return "";
        } else {
            return String.valueOf(arg);
        }
    }

    /**
     * Used for userId, so a missing id gives an empty id string rather than "null" or "0".
     */
    String longToString(Long arg) {
        if (arg == null) {
            return "";
        } else {
            return String.valueOf(arg);
        }
    }

    /**
     * true gives "1", false gives "0" and null gives "", so callers can tell "not stated" apart
     * from false.
     */
    String booleanToString(Boolean arg) {
        if (arg == null) {
            return "";
        } else {
            return arg ? "1" : "0";
        }
    }

    /**
     * Formats as a four-digit year, two-digit month and two-digit day separated by dots.
     * Calendar.getInstance uses the default time zone and locale, so the same instant can format
     * to a different day on another machine.
     */
    String dateToString(Date arg) {
        if (arg == null) {
            return "";
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(arg);
            return String.format("%1$tY.%1$tm.%1$td", cal);
        }
    }

    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        List users = (List) map.get("users");
        int userCount = (users == null ? 0 : users.size());
        // The array is sized from the list, so a missing or empty "users" key gives a zero-length
        // array, never null, as server data.
        Contact[] contacts = new Contact[userCount];

        if (userCount > 0) {
            int i = 0;
            for (Map curUser : (List<Map>) users) {
                String id = longToString((Long) curUser.get("userId"));
                String uname = nullToEmpty((String) curUser.get("userName"));
                String fname = nullToEmpty((String) curUser.get("firstName"));
                String lname = nullToEmpty((String) curUser.get("lastName"));
                String mname = nullToEmpty((String) curUser.get("middleName"));
                String email = nullToEmpty((String) curUser.get("email"));
                // isMale true gives "1", false gives "0", which is rewritten to "2" below, and a
                // missing value stays "". The Contact therefore gets "1", "2" or "".
                String sex = booleanToString((Boolean) curUser.get("isMale"));

                if (sex.equalsIgnoreCase("0")) {
                    sex = "2";
                }

                String country = nullToEmpty((String) curUser.get("country"));
                String city = nullToEmpty((String) curUser.get("city"));
                String province = nullToEmpty((String) curUser.get("province"));
                String address = nullToEmpty((String) curUser.get("address"));
                String postalCode = nullToEmpty((String) curUser.get("postalCode"));
                String hPhone = nullToEmpty((String) curUser.get("homePhone"));
                String bPhone = nullToEmpty((String) curUser.get("businessPhone"));
                String fax = nullToEmpty((String) curUser.get("faxNumber"));
                String cell = nullToEmpty((String) curUser.get("cellPhone"));
                String emailShared = booleanToString((Boolean) curUser.get("isEmailShared"));

                String dateBorn = "";
                // birthdate is read as milliseconds since the epoch, which is what the Date(long)
                // constructor expects, and is then formatted by dateToString.
                Long dBorn = (Long) curUser.get("birthdate");
                if (dBorn != null) {
                    Date dateBornTime = new Date(dBorn);
                    dateBorn = dateToString(dateBornTime);
                }

                Long tempUID = (Long) curUser.get("userId");
                int idLong = (tempUID == null ? 0 : tempUID.intValue());

                // Arguments follow the Contact constructor's order, where cell comes before fax,
                // the reverse of the order they are read above.
                contacts[i] = new Contact(
                        id,
                        uname,
                        fname,
                        lname,
                        mname,
                        email,
                        sex,
                        dateBorn,
                        country,
                        city,
                        province,
                        address,
                        postalCode,
                        hPhone,
                        bPhone,
                        cell,
                        fax,
                        emailShared);

                // i advances once per user, so contacts keeps the reply's order.
                i++;
            }
        }

        // Error code 1 is returned even when no user matched; an empty array is the "no results"
        // case.
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(contacts);
        return response;
    }
}
