package com.zalrelix.dependent;

// SHELL
public class NativeLink {
}
