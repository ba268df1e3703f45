/*
 * What the IM server stand-ins (im.msn.MsnServer, im.yahoo.YahooServer, im.myspace.MySpaceServer)
 * share: their accounts from "login:password" arguments, every other account being a contact, and
 * the closing of a connection.
 */
package im;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandIn {

    private StandIn() {
    }

    /** The accounts of the arguments after the port, else the defaults. */
    public static Map<String, String> of(String[] args, String... defaults) {
        Map<String, String> accounts = new LinkedHashMap<String, String>();
        for (String account : args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : defaults) {
            accounts.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
        }
        return accounts;
    }

    public static List<String> contactsOf(Map<String, String> accounts, String login) {
        List<String> contacts = new ArrayList<String>(accounts.keySet());
        contacts.remove(login);
        return contacts;
    }

    public static void close(Closeable connection) {
        try {
            connection.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
