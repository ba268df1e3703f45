/*
 * Stand-in for com.sun.media.controls.CrossbarAdapter of the JMF build with DirectShow capture,
 * which javax.media:jmf:2.1.1e lacks: a control holding the pins of a video crossbar and the
 * routes between them.
 */
package com.sun.media.controls;

import com.sun.media.CrossbarPinInfo;

import java.awt.Component;

import javax.media.Control;
import javax.swing.JComboBox;

public class CrossbarAdapter implements Control {
    protected final int inputCount;
    protected final int outputCount;
    private final CrossbarPinInfo[] inputs;
    private final CrossbarPinInfo[] outputs;

    public CrossbarAdapter(int inputCount, int outputCount) {
        this.inputCount = Math.max(inputCount, 0);
        this.outputCount = Math.max(outputCount, 0);
        inputs = new CrossbarPinInfo[this.inputCount];
        outputs = new CrossbarPinInfo[this.outputCount];
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = new CrossbarPinInfo();
        }
        for (int i = 0; i < outputs.length; i++) {
            outputs[i] = new CrossbarPinInfo();
        }
    }

    public CrossbarPinInfo getPinInfo(int pinNo, boolean isInput) {
        return isInput ? inputs[pinNo] : outputs[pinNo];
    }

    public boolean canRouteTo(int inputPin, int outputPin) {
        return inputPin >= 0 && inputPin < inputCount && outputPin >= 0 && outputPin < outputCount;
    }

    /** Records the route from the input to the output. */
    public boolean route(int inputPin, int outputPin) {
        if (!canRouteTo(inputPin, outputPin)) {
            return false;
        }
        inputs[inputPin].routedToPinNo = outputPin;
        outputs[outputPin].routedToPinNo = inputPin;
        return true;
    }

    /** A choice of the input pins; choosing one routes it to the first output that takes it. */
    public Component getControlComponent() {
        final JComboBox<String> box = new JComboBox<String>();
        for (int i = 0; i < inputCount; i++) {
            box.addItem(inputs[i].pinType + "-" + i);
        }
        box.addActionListener(e -> {
            int in = box.getSelectedIndex();
            for (int out = 0; in >= 0 && out < outputCount; out++) {
                if (canRouteTo(in, out) && route(in, out)) {
                    break;
                }
            }
        });
        return box;
    }
}
