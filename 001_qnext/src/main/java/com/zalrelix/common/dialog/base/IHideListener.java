package com.zalrelix.common.dialog.base;

/**
 * Told when a dialog shown with it is hidden again.
 */
public interface IHideListener
{
   public void hidden(AbstractShowable showable);
}
