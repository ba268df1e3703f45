/*
 * Keeps one RedirectEIM given to the constructor, with no setter and no null check; toString
 * labels its output ServerEventAddEimAccount and embeds the wrapped object's text.
 */
package qnext.client.internal.event;

import qnext.client.redirect.RedirectEIM;

/**
 * Event of Redirect EIM Account.
 */
public class EimAccountRedirectEvent {
    private RedirectEIM redirectEim;

    public EimAccountRedirectEvent(RedirectEIM redirectEim) {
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
