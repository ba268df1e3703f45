package com.zalrelix.dependent;

import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JFrame;

public final class ModalBlocker {

  private JFrame owner;
  private volatile JDialog blocker = null;

  protected ModalBlocker(JFrame owner) {
    this.owner = owner;
  }

  /**
   * A modal 0x0 dialog off screen: setVisible blocks the caller until hideBlocker is called from
   * another thread, while events keep being dispatched.
   */
  protected void showBlocker() {
    blocker = new JDialog(owner, true);
    blocker.setUndecorated(true);
    blocker.setSize(0, 0);
    blocker.setLocation(-1, -1);
    blocker.setVisible(true);
  }

  /**
   * Whether showBlocker has shown the dialog, so that hideBlocker may follow.
   */
  protected boolean isShowing() {
    JDialog dialog = blocker;
    return dialog != null && dialog.isShowing();
  }

  /**
   * Must follow showBlocker; blocker is null before it. The dialog is hidden on the event thread:
   * when showBlocker runs there, as the choosers' callers do, the hide comes only once its modal
   * loop dispatches events. A hide from another thread could fall after the dialog shows but
   * before the loop starts, and the loop would then never end.
   */
  protected void hideBlocker() {
    final JDialog dialog = blocker;
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        dialog.setVisible(false);
      }
    });
  }
}
