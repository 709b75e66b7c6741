// Stand-in for com.google.android.libraries.places.api.model.AutocompleteSessionToken of the Places SDK, which is not served here.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/** Groups the autocomplete requests and the place fetch of one search. */
public final class AutocompleteSessionToken {
    private final String token;

    private AutocompleteSessionToken(String token) {
        this.token = token;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return token;
    }
}
