package com.meldavex.jet;

import android.content.DialogInterface;

/**
 * The keyboard dialog's cancel button: it ends the input as TextDialogFragment.onCancel does, so
 * native code receives null and then the listener hears of the dismissal.
 */
public class NegativeClickListener implements DialogInterface.OnClickListener {
    public final TextDialogFragment fragment;

    public NegativeClickListener(final TextDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.fragment.onCancel(dialog);
    }
}
