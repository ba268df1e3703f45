/*
 * Immutable wrapper that keeps the RedirectEIM given at construction, with no null check, and
 * prints it through that object's own toString.
 */
package qnext.client.internal;

import qnext.client.redirect.RedirectEIM;

public class ServerEventAddEimAccount {
    private RedirectEIM redirectEim;

    public ServerEventAddEimAccount(RedirectEIM redirectEim) {
        this.redirectEim = redirectEim;
    }

    public RedirectEIM getRedirectEim() {
        return redirectEim;
    }

    @Override
    public String toString() {
        return "ServerEventAddEimAccount{" +
                "redirectEim=" + redirectEim +
                '}';
    }
}
