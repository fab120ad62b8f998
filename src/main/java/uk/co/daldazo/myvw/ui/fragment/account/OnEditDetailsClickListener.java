/*
 * Callback for a click on an edit-details action.
 */
package uk.co.daldazo.myvw.ui.fragment.account;

public interface OnEditDetailsClickListener {
    void onEditDetailsClick();
}
