package qnext.peernode.message.external;

import com.zalrelix.eim.IMessage;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

/**
 * Handles the messages the network sends about the account itself (log-on errors, warnings).
 * The time of the last error holds off automatic reconnects for a while, and errors are shown
 * to the user unless a dialog that reports them itself has turned that off.
 */
public final class ExternalClientAdmin {
  private ExternalClient owner;
  private volatile long lastAdminError = 0;
  private volatile boolean displayErrors = true;

  protected ExternalClientAdmin(ExternalClient client) {
    owner = client;
  }
  /**
   * System time of the last error message, 0 when there was none.
   */
  protected long getLastAdminError() {
    return lastAdminError;
  }
  protected void setDisplayErrors(boolean display) {
    displayErrors = display;
  }
  /**
   * The text shown for a message: its own text, else the reason's description.
   */
  protected static String getText(IMessage msg) {
    String text = msg.getMessage();
    if((text == null || text.length() == 0) && msg.getReason() != null) {
      text = msg.getReason().toString();
    }
    return text != null ? text : "";
  }
  protected void adminMessage(final IMessage msg) {
    if(msg.getType() == IMessage.ERROR) {
      lastAdminError = System.currentTimeMillis();
    }
    if(owner.getAPI().hasDebugToken("protocol")) {
      System.out.println("Admin Msg (" + msg.getType() + "): " + owner.getClientName() + " : " + getText(msg));
    }
    if(!displayErrors || (msg.getType() != IMessage.ERROR && msg.getType() != IMessage.WARNING)) {
      return;
    }
    Toolbox.invokeLater(new Runnable() {
      public void run() {
        String[] options = { owner.getAPI().skin.getSkin().findStringTableEntry("alert.ok") };
        String title = Toolbox.replaceAll(owner.getAPI().skin.getSkin().findStringTableEntry("protocol.admin.title"), "%1", owner.getClientName());
        owner.getAPI().doAlertDialog(owner.getAPI().skin.getFrame(0), Skin.findImage("Common.Warning"), "notify", getText(msg), title, options, 0);
      }
    });
  }
}
