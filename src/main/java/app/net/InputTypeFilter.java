package app.net;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops typed characters the keyboard dialog's type does not allow: type 3 (numeric) keeps
 * digits, types 2 and 4 (passwords) keep printable ASCII, and other types keep everything.
 */
public final class InputTypeFilter implements InputFilter {
    public final int type;

    public InputTypeFilter(final int type) {
        this.type = type;
    }

    @Override
    public final CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
        if (this.type != 2 && this.type != 3 && this.type != 4) {
            return null;
        }
        final StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            final char c = source.charAt(i);
            if (this.type == 3 ? (c >= '0' && c <= '9') : (c >= 0x20 && c <= 0x7E)) {
                kept.append(c);
            }
        }
        // null keeps the source as it is.
        return kept.length() == end - start ? null : kept;
    }
}
