/*
 * Stand-in for com.sun.media.controls.TunerInputAdapter of the JMF build with DirectShow capture,
 * which javax.media:jmf:2.1.1e lacks: a control holding the active tuner input and the type of
 * each input.
 */
package com.sun.media.controls;

import java.awt.Component;

import javax.media.Control;
import javax.swing.JComboBox;

public class TunerInputAdapter implements Control {
    protected final int inputCount;
    protected int inputNo = 0;
    /** Whether there is an input to select. */
    protected boolean settable;
    private final int[] inputTypes;

    public TunerInputAdapter(int inputCount) {
        this.inputCount = Math.max(inputCount, 0);
        this.inputTypes = new int[this.inputCount];
        this.settable = this.inputCount > 0;
    }

    /** Selects the input if it exists; returns the selected input. */
    public int setInputNo(int inputNo) {
        if (inputNo >= 0 && inputNo < inputCount) {
            this.inputNo = inputNo;
        }
        return this.inputNo;
    }

    /** Sets the type of an existing input; returns the type it has. */
    public int setInputType(int inputNo, int inputType) {
        if (inputNo >= 0 && inputNo < inputCount) {
            inputTypes[inputNo] = inputType;
        }
        return inputType;
    }

    public Component getControlComponent() {
        final JComboBox<Integer> box = new JComboBox<Integer>();
        for (int i = 0; i < inputCount; i++) {
            box.addItem(Integer.valueOf(i));
        }
        if (inputCount > 0) {
            box.setSelectedIndex(inputNo);
        }
        box.addActionListener(e -> {
            if (box.getSelectedItem() != null) {
                setInputNo(((Integer) box.getSelectedItem()).intValue());
            }
        });
        return box;
    }
}
