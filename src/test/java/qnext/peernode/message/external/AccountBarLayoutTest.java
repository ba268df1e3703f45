package qnext.peernode.message.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * The account bar: icons in one row that scrolls when they don't fit, and the drop index that
 * reorders accounts.
 */
public class AccountBarLayoutTest {

  private static AccountContainer bar(int icons, int width) {
    AccountContainer container = new AccountContainer();
    container.setLayout(new AccountLayout(container, null));
    for (int i = 0; i < icons; i++) {
      JLabel icon = new JLabel("a" + i);
      icon.setPreferredSize(new Dimension(20, 16));
      container.add(icon);
    }
    container.setSize(width, 16);
    container.doLayout();
    return container;
  }

  /** The icon of account i (the two scroll arrows come first). */
  private static Component icon(AccountContainer c, int i) {
    return c.getComponent(i + 2);
  }

  @Test
  public void autoscrollAtTheRightEdgeMovesTheRow() {
    AccountContainer c = bar(6, 80);
    assertTrue(icon(c, 0).getWidth() > 0);
    assertEquals(0, icon(c, 5).getWidth());

    c.autoscroll(new Point(79, 5));
    assertEquals(0, icon(c, 0).getWidth());
    assertTrue(icon(c, 1).getWidth() > 0);

    c.autoscroll(new Point(1, 5));
    assertTrue(icon(c, 0).getWidth() > 0);
  }

  @Test
  public void dropIndexIsTheAccountUnderThePoint() {
    AccountContainer c = bar(3, 200);
    AccountLayout layout = (AccountLayout) c.getLayout();
    // all fit: no arrows, icons from the 2 px inset, 22 px apart
    assertEquals(0, layout.getDropIndex(c, new Point(5, 5)));
    assertEquals(1, layout.getDropIndex(c, new Point(30, 5)));
    assertEquals(2, layout.getDropIndex(c, new Point(190, 5)));
  }
}
