package com.zalrelix.explorer.sidebar;

// SHELL
public interface IOptionListener {
}
