/*
 * Wraps the changed RedirectEIM account for an account-change event; only the constructor sets it,
 * and there is no setter.
 */
package qnext.client.internal.event;

import qnext.client.redirect.RedirectEIM;

public class ServerEventChangeEimAccount {
  private RedirectEIM eim;

  public ServerEventChangeEimAccount(RedirectEIM eim) {
    this.eim = eim;
  }

  public RedirectEIM getEim() {
    return eim;
  }

  @Override
  public String toString() {
    return "ServerEventChangeEimAccount{" +
        "redirectEim=" + eim +
        '}';
  }
}
