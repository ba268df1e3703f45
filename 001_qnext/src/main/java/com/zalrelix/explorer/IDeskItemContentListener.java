package com.zalrelix.explorer;

// SHELL
public interface IDeskItemContentListener {
}
