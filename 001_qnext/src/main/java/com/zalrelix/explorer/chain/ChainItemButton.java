package com.zalrelix.explorer.chain;

// SHELL
public class ChainItemButton {
}
