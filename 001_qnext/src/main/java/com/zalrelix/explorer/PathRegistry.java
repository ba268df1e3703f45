package com.zalrelix.explorer;

// SHELL
public class PathRegistry {
}
