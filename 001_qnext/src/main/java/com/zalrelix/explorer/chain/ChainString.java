package com.zalrelix.explorer.chain;

/**
 * One step of a path, as its owner describes it: text, tool tip, id and the listener its clicks
 * go to.
 */
public class ChainString
{
  private final IChainItemListener listener;
  private final String text;
  private final String tooltip;
  private final int id;

  public ChainString(IChainItemListener listener, String text, String tooltip, int id)
  {
    this.listener = listener;
    this.text = text;
    this.tooltip = tooltip;
    this.id = id;
  }

  public IChainItemListener getListener()
  {
    return listener;
  }

  public String getText()
  {
    return text;
  }

  public String getTooltip()
  {
    return tooltip;
  }

  public int getID()
  {
    return id;
  }
}
