package uk.co.daldazo.myvw.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uk.co.daldazo.myvw.R;

/**
 * Class provides basic implementation for Dialog with two buttons: Positive and Negative.
 * The create method accepts such attributes as title, message, positive button name,
 * negative button name.
 */
public class CustomDialogFragment extends DialogFragment {
    /**
     * Argument keys; create() writes them and initializeDialog() reads them back, so both sides
     * must use the same constants.
     */
    private static final String TITLE = "_title";
    private static final String MESSAGE = "_message";
    private static final String POSITIVE_BUTTON = "_positive_button";
    private static final String NEGATIVE_BUTTON = "_negative_button";

    /**
     * Kept only in this field and not in the arguments, so a recreated dialog has no listener
     * until setDialogListener is called again.
     */
    private DialogListener dialogListener;

    private String title;
    private String message;
    private String positiveButton;
    private String negativeButton;

    /**
     * Construct the object based on the parameters.
     * @param title title for the dialog; can be null;
     * @param message message for the dialog;
     * @param positiveButton name for positive button; can be null;
     * @param negativeButton name for negative button
     * @return the instance of the preconfigured object.
     */
    public static CustomDialogFragment create(String title, String message, String positiveButton, String negativeButton) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE_BUTTON, positiveButton);
        args.putString(NEGATIVE_BUTTON, negativeButton);

        CustomDialogFragment dialogFragment = new CustomDialogFragment();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Initialise the fields for the dialog.
     * @param args arguments
     */
    private void initializeDialog(Bundle args) {
        // This default is kept only when there are no arguments. Dialogs made by create() always
        // have arguments, so a null negative name there replaces it and no negative button is
        // shown.
        negativeButton = getString(R.string.cancel);

        if (args == null) {
            return;
        }

        title = args.getString(TITLE);
        message = args.getString(MESSAGE);
        positiveButton = args.getString(POSITIVE_BUTTON);
        negativeButton = args.getString(NEGATIVE_BUTTON);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are re-read from the arguments on every dialog creation, so a title passed to
        // setTitle before this point is replaced by the argument value.
        initializeDialog(getArguments());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        // A null positive name leaves the dialog without a positive button.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (dialogListener != null) {
                        // The positive listener runs before dismiss, while the negative one runs
                        // after it.
                        dialogListener.onPositiveButtonClick();
                    }
                    dialog.dismiss();
                }
            });
        }

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (dialogListener != null) {
                        dialogListener.onNegativeButtonClick();
                    }
                }
            });
        }

        return builder.create();
    }

    /**
     * Commits allowing state loss, so showing after the host saved its state does not throw, but
     * the dialog can be lost if that state is restored.
     */
    @Override public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public DialogListener getDialogListener() {
        return dialogListener;
    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Listener interface that encloses the basic functionality that is:
     * (1) click on positive
     * (2) click on negative
     */
    public interface DialogListener {
        void onPositiveButtonClick();
        void onNegativeButtonClick();
    }
}
