package com.meldavex.jet;

import android.content.DialogInterface;

/**
 * The keyboard dialog's cancel button: like TextDialogFragment.onCancel, native code receives
 * null, then the listener hears of the dismissal.
 */
public class NegativeClickListener implements DialogInterface.OnClickListener {
    public final TextDialogFragment fragment;

    public NegativeClickListener(final TextDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        JetJniLib.retSoftwareKeyboard(null);
        if (this.fragment.keyboardListener != null) {
            this.fragment.keyboardListener.onDismissed();
        }
    }
}
