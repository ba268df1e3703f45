/*
 * Adapts an Executable to Runnable so it can run as a task; run simply calls execute.
 */
package qnext.client.redirect;

import qnext.client.redirect.request.Executable;

public class RedirectTask implements Runnable {

    Executable target = null;

    public RedirectTask(Executable r) {
        this.target = r;
    }

    public void run() {
        target.execute();
    }

}
