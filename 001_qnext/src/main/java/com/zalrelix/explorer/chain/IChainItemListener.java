package com.zalrelix.explorer.chain;

// SHELL
public interface IChainItemListener {
}
