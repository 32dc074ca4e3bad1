// Stand-in for Google Places' AutocompletePrediction: one place from the shipped place list; the
// primary text is its name, the secondary its address, and the part that matched the typed text
// carries the given style.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public class AutocompletePrediction {
    private final String primaryText;
    private final String secondaryText;
    private final String typed;

    AutocompletePrediction(String primaryText, String secondaryText, String typed) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.typed = typed;
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle matchStyle) {
        SpannableString result = new SpannableString(text);
        int start = text.toLowerCase(Locale.ROOT).indexOf(typed.toLowerCase(Locale.ROOT));
        if (matchStyle != null && start >= 0 && !typed.isEmpty()) {
            result.setSpan(CharacterStyle.wrap(matchStyle), start, start + typed.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
