// Stand-in for com.google.android.libraries.places.api.model.AutocompleteSessionToken of the Places SDK, which is not served here.
package com.google.android.libraries.places.api.model;

/** Groups the autocomplete requests and the place fetch of one search. */
public final class AutocompleteSessionToken {

    private AutocompleteSessionToken() {
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
