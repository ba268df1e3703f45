package com.zalrelix.splash;

// SHELL
public class SkinLoader {
}
