/*
 * Stand-in for com.sun.media.controls.ThreadPriorityAdapter of the JMF build with DirectShow
 * capture, which javax.media:jmf:2.1.1e lacks: a control holding the priority of a worker thread.
 */
package com.sun.media.controls;

import java.awt.Component;

import javax.media.Control;
import javax.swing.JSlider;

public class ThreadPriorityAdapter implements Control {
    protected int value = Thread.NORM_PRIORITY;

    public String getName() {
        return "Thread priority";
    }

    public int getThreadPriority() {
        return value;
    }

    public void setThreadPriority(int priority) {
        value = priority;
    }

    public Component getControlComponent() {
        final JSlider slider = new JSlider(Thread.MIN_PRIORITY, Thread.MAX_PRIORITY, value);
        slider.setToolTipText(getName());
        slider.addChangeListener(e -> setThreadPriority(slider.getValue()));
        return slider;
    }
}
