package com.zalrelix.explorer.sidebar;

// SHELL
public class OptionManager {
}
