/*
 * Pairs a line of text with a VWStepIndicator.State; the no-argument constructor leaves both null
 * for the setters to fill.
 */
package uk.co.daldazo.myvw.model;

import uk.co.daldazo.myvw.ui.customview.VWStepIndicator;

public class YourOrderItem {
    private String text;
    private VWStepIndicator.State state;

    public void setState(VWStepIndicator.State state) {
        this.state = state;
    }

    public void setText(String text) {
        this.text = text;
    }

    public YourOrderItem(){
        super();
    }

    public YourOrderItem(String text, VWStepIndicator.State state) {
        this.text = text;
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public VWStepIndicator.State getState() {
        return state;
    }

}
