package com.zalrelix.skin;

/**
 * The frame of a panel.
 */
public class FramePanel extends FrameComponent {
}
