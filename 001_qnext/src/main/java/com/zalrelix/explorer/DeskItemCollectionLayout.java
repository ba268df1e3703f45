package com.zalrelix.explorer;

// SHELL
public class DeskItemCollectionLayout {
}
