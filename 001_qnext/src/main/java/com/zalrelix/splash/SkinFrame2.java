package com.zalrelix.splash;

// SHELL
public class SkinFrame2 {
}
