package com.zalrelix.explorer.sidebar;

/**
 * Told when the user picks one of its options in the side bar.
 */
public interface IOptionListener
{
  void optionSelected(OptionLabel label);
}
