// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction of the Places SDK, which is not served here.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

/** One autocomplete suggestion: the place's name (primary) and address (secondary). The texts carry no match spans. */
public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final String fullText;

    private AutocompletePrediction(Builder builder) {
        placeId = builder.placeId;
        primaryText = builder.primaryText;
        secondaryText = builder.secondaryText;
        fullText = builder.fullText;
    }

    public static Builder builder(String placeId) {
        return new Builder(placeId);
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return new SpannableString(secondaryText);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }

    /**
     * Gives only the full text, where the SDK's toString lists the prediction's fields.
     */
    @Override
    public String toString() {
        return fullText;
    }

    public static final class Builder {
        private final String placeId;
        private String primaryText = "", secondaryText = "", fullText = "";

        private Builder(String placeId) {
            this.placeId = placeId;
        }

        public Builder setPrimaryText(String text) {
            primaryText = text;
            return this;
        }

        public Builder setSecondaryText(String text) {
            secondaryText = text;
            return this;
        }

        public Builder setFullText(String text) {
            fullText = text;
            return this;
        }

        public AutocompletePrediction build() {
            return new AutocompletePrediction(this);
        }
    }
}
