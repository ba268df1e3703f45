package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.zalrelix.utility.Toolbox;

/**
 * A Swing operation handed to the event thread from any thread: the operation code, the
 * component it acts on and its value.
 *
 * Codes: 0 visible, 1 and 2 enabled, 4 and 6 text, 5 enabled (any object with setEnabled; a wizard
 * whose work is done closes on false),
 * 9 repaint, 12 focus, 15 layout again, 16 remove the value from the container, 17 icon,
 * 18 show the application window (to the front, de-iconified) or hide it.
 */
public class SWOP implements Runnable {

   public static final int VISIBLE = 0;
   public static final int WINDOW_ENABLED = 1;
   public static final int ENABLED = 2;
   public static final int PASSWORD_TEXT = 4;
   public static final int OBJECT_ENABLED = 5;
   public static final int TEXT = 6;
   public static final int REPAINT = 9;
   public static final int FOCUS = 12;
   public static final int LAYOUT = 15;
   public static final int REMOVE = 16;
   public static final int ICON = 17;
   public static final int APPLICATION_VISIBLE = 18;

   private final int operation;
   private final Object target;
   private final Object value;
   private final boolean wait;

   /**
    * @param wait true waits until the event thread has done it, false only queues it
    */
   public SWOP(int operation, Object target, Object value, boolean wait) {
      this.operation = operation;
      this.target = target;
      this.value = value;
      this.wait = wait;
   }

   /**
    * An operation to run with others through go(SWOP[],boolean).
    */
   public SWOP(int operation, Object target, Object value) {
      this(operation,target,value,true);
   }

   public void go() {
      if (SwingUtilities.isEventDispatchThread()) {
         run();
      } else if (wait) {
         Toolbox.invokeAndWait(this);
      } else {
         Toolbox.invokeLater(this);
      }
   }

   /**
    * Runs the operations in order, in one pass of the event thread.
    */
   public static void go(final SWOP[] operations, boolean wait) {
      Runnable all = new Runnable() {
         public void run() {
            for (int i = 0; i < operations.length; i++) {
               operations[i].run();
            }
         }
      };
      if (SwingUtilities.isEventDispatchThread()) {
         all.run();
      } else if (wait) {
         Toolbox.invokeAndWait(all);
      } else {
         Toolbox.invokeLater(all);
      }
   }

   private boolean flag() {
      return Boolean.TRUE.equals(value);
   }

   public void run() {
      if (target == null) {
         return;
      }
      switch (operation) {
         case VISIBLE:
            ((Component)target).setVisible(flag());
            break;
         case WINDOW_ENABLED:
         case ENABLED:
            ((Component)target).setEnabled(flag());
            break;
         case OBJECT_ENABLED:
            if (target instanceof Wizard && !flag()) {
               ((Wizard)target).hide();
               break;
            }
            try {
               target.getClass().getMethod("setEnabled",new Class[] { boolean.class }).invoke(target,new Object[] { Boolean.valueOf(flag()) });
            } catch (Exception exc) {
               exc.printStackTrace();
            }
            break;
         case PASSWORD_TEXT:
         case TEXT:
            if (target instanceof JTextComponent) {
               ((JTextComponent)target).setText((String)value);
            } else if (target instanceof JLabel) {
               ((JLabel)target).setText((String)value);
            } else if (target instanceof AbstractButton) {
               ((AbstractButton)target).setText((String)value);
            }
            break;
         case REPAINT:
            ((Component)target).repaint();
            break;
         case FOCUS:
            ((Component)target).requestFocusInWindow();
            break;
         case LAYOUT:
            ((Component)target).invalidate();
            ((Component)target).validate();
            break;
         case REMOVE:
            if (value instanceof Component) {
               ((Container)target).remove((Component)value);
            }
            break;
         case ICON:
            if (target instanceof AbstractButton) {
               ((AbstractButton)target).setIcon((Icon)value);
            } else if (target instanceof JLabel) {
               ((JLabel)target).setIcon((Icon)value);
            }
            break;
         case APPLICATION_VISIBLE:
            Window w = (Window)target;
            if (flag()) {
               if (w instanceof Frame && (((Frame)w).getExtendedState() & Frame.ICONIFIED) != 0) {
                  ((Frame)w).setExtendedState(((Frame)w).getExtendedState() & ~Frame.ICONIFIED);
               }
               w.setVisible(true);
               w.toFront();
            } else {
               w.setVisible(false);
            }
            break;
         default:
            throw new IllegalArgumentException("Unknown Swing operation " + operation);
      }
   }

}
