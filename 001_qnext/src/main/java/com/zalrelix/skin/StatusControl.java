package com.zalrelix.skin;

import java.awt.Color;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.Timer;

import com.zalrelix.utility.Toolbox;

/**
 * Shows status text in a label. A timed status (of a registered identity, with its own colour)
 * shows for a while and then gives way to the plain status again.
 */
public class StatusControl {

   private static final int TIMED_MS = 5000;

   private final JLabel label;
   private final Color normalColor;
   private final Hashtable identities = new Hashtable();
   private String status = "";
   private Timer timer = null;

   public StatusControl(JLabel label) {
      this.label = label;
      this.normalColor = label.getForeground();
   }

   /**
    * Names a kind of timed status and its colour.
    */
   public synchronized void registerIdentity(int identity, String name, Color color) {
      identities.put(Integer.valueOf(identity),new Object[] { name,color });
   }

   /**
    * Sets the plain status; it shows at once unless a timed status is showing.
    */
   public synchronized void setStatus(String text) {
      status = text == null ? "" : text;
      if (timer == null) {
         show(status,normalColor);
      }
   }

   public synchronized String getStatus() {
      return status;
   }

   /**
    * Shows text in the identity's colour for five seconds.
    */
   public synchronized void setTimedStatus(int identity, String text) {
      Object[] id = (Object[])identities.get(Integer.valueOf(identity));
      Color color = id == null ? normalColor : (Color)id[1];
      show(text,color);
      final StatusControl self = this;
      if (timer != null) {
         timer.stop();
      }
      timer = new Timer(TIMED_MS,new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent e) {
            synchronized (self) {
               timer = null;
               show(status,normalColor);
            }
         }
      });
      timer.setRepeats(false);
      timer.start();
   }

   private void show(final String text, final Color color) {
      Toolbox.invokeLater(new Runnable() {
         public void run() {
            label.setForeground(color);
            label.setText(text);
         }
      });
   }

}
