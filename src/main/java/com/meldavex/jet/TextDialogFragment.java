/*
 * Shows a text-entry alert dialog configured from the fragment arguments and reports its end to
 * native code through JetJniLib. Creating the dialog calls the keyboard listener's onShow.
 * Cancelling sends null to native code and then calls onDismissed. The positive and negative
 * buttons are handled by listener classes that receive this fragment, and the EditText stays in a
 * public field.
 */
package com.meldavex.jet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.net.InputTypeFilter;

public class TextDialogFragment extends DialogFragment {
    public SoftwareKeyboardListener keyboardListener = null;
    public EditText                 editText         = null;

    /**
     * Native code gets null as the result first; only then does the listener, if set, learn the
     * dialog is gone.
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // NOTE: キャンセルコールバックを呼ぶ
        // NOTE: JNI callback with null.
        JetJniLib.retSoftwareKeyboard(null);
        // NOTE: メッセージ終了
        if (this.keyboardListener != null) {
            this.keyboardListener.onDismissed();
        }
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // NOTE: 表示開始通知
        if (this.keyboardListener != null) {
            this.keyboardListener.onShow();
        }
        // NOTE: 作成
        final Bundle arguments    = this.getArguments();
        // getArguments must not be null. Bundle yields 0, false or null for any key that is
        // missing.
        final int    type         = arguments.getInt("type");
        final int    maxLength    = arguments.getInt("length");
        final String title        = arguments.getString("title");
        final String input        = arguments.getString("input");
        final boolean isMulti     = arguments.getBoolean("multi");
        final String positiveText = arguments.getString("decision");
        final String negativeText = arguments.getString("cancel");
        this.editText = new EditText(this.getActivity());
        int inputType = InputType.TYPE_CLASS_TEXT;
        // Type 2 gives visible password text, 3 gives numbers and 4 gives hidden password; any
        // other value leaves plain text. The same type also drives InputTypeFilter below.
        switch (type) {
            case 2:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                break;
            case 3:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case 4:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            default:
                break;
        }
        if (isMulti) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        this.editText.setInputType(inputType);
        this.editText.setText(input);
        // LengthFilter caps the text at maxLength characters, and a missing length key gives 0,
        // which allows no text. setFilters replaces any filters the EditText already had.
        final InputFilter[] filters = {
                // NOTE: 最大文字数制限
                new InputFilter.LengthFilter(maxLength)
                // NOTE: 入力キータイプフィルター
                , new InputTypeFilter(type)
        };
        this.editText.setFilters(filters);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(title);
        builder.setPositiveButton(positiveText, new PositiveClickListener(this));
        builder.setNegativeButton(negativeText, new NegativeClickListener(this));
        builder.setView(this.editText);
        final AlertDialog dialog = builder.create();
        // ADJUST_PAN shifts the window to keep the field visible. STATE_ALWAYS_HIDDEN stops the
        // keyboard from opening by itself when the dialog appears.
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        return dialog;
    }

    public interface SoftwareKeyboardListener {
        void onShow();

        void onDismissed();
    }
}
