package com.zalrelix.explorer;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.zalrelix.explorer.chain.Chain;
import com.zalrelix.explorer.chain.ChainItemButton;
import com.zalrelix.explorer.chain.ChainItemImage;
import com.zalrelix.explorer.chain.ChainItemString;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.skin.Skin;

/**
 * The explorer's frame: the path chain on top (its root, then the steps set or appended by the
 * shown content) and the content below.
 */
public class Desktop
{
  private final Skin skin;
  private final ChainString root;
  private final JPanel component = new JPanel(new BorderLayout());
  private final JPanel chainPanel = new JPanel();
  private final Chain chain;
  private final ArrayList steps = new ArrayList();

  /**
   * @param showChain false leaves the chain bar out (only the content shows)
   */
  public Desktop(Skin skin, ChainString root, boolean showChain)
  {
    this.skin = skin;
    this.root = root;
    component.setOpaque(false);
    chainPanel.setOpaque(false);
    chain = new Chain(skin,
      new ChainItemButton(root.getListener(), -2, "Contact.Chain.Home", Skin.findImage("Image.Chain.Root"), 2, new int[] { 0, 1, 0, 0 }, root.getTooltip()),
      new ChainItemString(root.getListener(), -2, "Contact.Chain.Button", root.getText(), root.getTooltip()),
      new ChainItemImage(Skin.findImage("Image.Chain.Seperator")),
      new ChainItemButton(root.getListener(), -1, "Contact.Chain.Button", Skin.findImage("Image.Chain.Menu"), 2, new int[] { 0, 0, 0, 1 }, null));
    if(showChain)
      component.add(chainPanel, BorderLayout.NORTH);
  }

  public JComponent getComponent()
  {
    return component;
  }

  public void setContent(JComponent content)
  {
    component.add(content, BorderLayout.CENTER);
    component.revalidate();
  }

  /**
   * Shows the root followed by these steps.
   */
  public synchronized void setChain(ChainString[] chainStrings)
  {
    steps.clear();
    appendSteps(chainStrings);
    rebuild();
  }

  public synchronized void appendChain(ChainString[] chainStrings)
  {
    appendSteps(chainStrings);
    rebuild();
  }

  /**
   * Drops the steps after the step of that id (all steps when none has it).
   *
   * @param rebuild show the shortened chain at once
   */
  public synchronized void truncateChain(int id, boolean rebuild)
  {
    int keep = 0;
    for(int i = 0; i < steps.size(); i++)
      if(((ChainString)steps.get(i)).getID() == id)
      {
        keep = i + 1;
        break;
      }
    while(steps.size() > keep)
      steps.remove(steps.size() - 1);
    if(rebuild)
      rebuild();
  }

  private void appendSteps(ChainString[] chainStrings)
  {
    if(chainStrings != null)
      for(int i = 0; i < chainStrings.length; i++)
        steps.add(chainStrings[i]);
  }

  private void rebuild()
  {
    chain.clear(chainPanel);
    for(int i = 0; i < steps.size(); i++)
    {
      ChainString s = (ChainString)steps.get(i);
      chain.append(new ChainItemString(s.getListener(), s.getID(), "Contact.Chain.Button", s.getText(), s.getTooltip()));
    }
    chain.build(chainPanel);
    chainPanel.repaint();
  }
}
