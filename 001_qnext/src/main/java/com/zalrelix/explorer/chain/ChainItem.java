package com.zalrelix.explorer.chain;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import com.zalrelix.skin.Skin;

/**
 * An item of a path chain: it makes the component that shows it and sends the component's
 * clicks to its listener (left clicks as selections, pop-up clicks as context clicks).
 */
public abstract class ChainItem
{
  private final IChainItemListener listener;
  private final int id;

  protected ChainItem(IChainItemListener listener, int id)
  {
    this.listener = listener;
    this.id = id;
  }

  public int getID()
  {
    return id;
  }

  public IChainItemListener getListener()
  {
    return listener;
  }

  /**
   * A new component showing the item.
   */
  protected abstract JComponent createComponent(Skin skin);

  JComponent realize(Skin skin)
  {
    JComponent c = createComponent(skin);
    c.putClientProperty(ChainItem.class, this);
    if(listener != null)
    {
      c.addMouseListener(new MouseAdapter()
      {
        public void mousePressed(MouseEvent e)
        {
          if(e.isPopupTrigger()) listener.chainItemContext(id, e);
        }

        public void mouseReleased(MouseEvent e)
        {
          if(e.isPopupTrigger())
            listener.chainItemContext(id, e);
          else if(javax.swing.SwingUtilities.isLeftMouseButton(e) && e.getComponent().contains(e.getPoint()))
            listener.chainItemSelected(id, e);
        }
      });
    }
    return c;
  }
}
