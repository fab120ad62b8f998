/*
 * Selects which set of animations openWebPage uses for a browser tab.
 */
package uk.co.daldazo.myvw.util;

public enum TransitionStyle {
    NONE, MODAL, BOTTOM_SLIDE_IN, RIGHT_SLIDE_IN
}
