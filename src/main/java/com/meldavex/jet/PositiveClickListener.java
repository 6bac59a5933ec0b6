package com.meldavex.jet;

import android.content.DialogInterface;

/**
 * The keyboard dialog's OK button: native code receives the typed text, then the listener hears
 * of the dismissal.
 */
public class PositiveClickListener implements DialogInterface.OnClickListener {
    public final TextDialogFragment fragment;

    public PositiveClickListener(final TextDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        JetJniLib.retSoftwareKeyboard(this.fragment.editText.getText().toString());
        if (this.fragment.keyboardListener != null) {
            this.fragment.keyboardListener.onDismissed();
        }
    }
}
