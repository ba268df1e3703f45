/*
 * Immutable holder of one RedirectEIM set by the constructor; toString prints a
 * ServerEventAddEimAccount label and embeds the RedirectEIM's own toString.
 */
package qnext.client.internal.event;

import qnext.client.redirect.RedirectEIM;

/**
 * Event of Add EIM Account.
 */
public class EimAccountAddEvent {
    private RedirectEIM redirectEim;

    public EimAccountAddEvent(RedirectEIM redirectEim) {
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
