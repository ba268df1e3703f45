/*
 * Registers two panels with PropertyRegister, each with a handler whose canShowProperties answer
 * the test sets. It fakes focus by calling the panels' focus listeners, and checks that isEnabled
 * and trigger follow the panel focused last and the answer of that panel's handler.
 */
package qnext.client.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;

import org.junit.Test;

public class ShellPropertyRegisterTest {

   private static class Handler implements PropertiesHandler {
      boolean selection;
      Component shown;

      public void onProperties(Component comp) {
         shown = comp;
      }

      public boolean canShowProperties(Component comp) {
         return selection;
      }
   }

   /** What the focus manager tells a component that gains the focus. */
   private static void focus(Component comp) {
      // Calls each listener directly, since there is no window or focus manager; this works only
      // because PropertyRegister.add attached a focus listener.
      FocusListener[] listeners = comp.getFocusListeners();
      for (int i = 0; i < listeners.length; i++) {
         listeners[i].focusGained(new FocusEvent(comp, FocusEvent.FOCUS_GAINED));
      }
   }

   @Test
   public void propertiesItemActsOnTheRegisteredComponentFocusedLast() {
      JPanel tree = new JPanel();
      JPanel list = new JPanel();
      Handler treeHandler = new Handler();
      Handler listHandler = new Handler();
      PropertyRegister.add(tree, treeHandler);
      PropertyRegister.add(list, listHandler);

      focus(tree);
      assertFalse(PropertyRegister.isEnabled());
      // While the handler declines, trigger calls no onProperties.
      PropertyRegister.trigger();
      assertEquals(null, treeHandler.shown);

      treeHandler.selection = true;
      assertTrue(PropertyRegister.isEnabled());
      // The list now has the focus and its handler still declines, so the tree handler's true
      // answer no longer enables the item.
      focus(list);
      assertFalse(PropertyRegister.isEnabled());
      listHandler.selection = true;
      PropertyRegister.trigger();
      assertEquals(list, listHandler.shown);
      assertEquals(null, treeHandler.shown);
   }

}
