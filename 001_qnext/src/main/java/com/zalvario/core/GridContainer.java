package com.zalvario.core;

// SHELL
public class GridContainer {
}
