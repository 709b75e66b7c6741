// Stand-in for com.google.android.libraries.places.api.model.LocationBias of the Places SDK, which is not served here.
package com.google.android.libraries.places.api.model;

/** An area that autocomplete results should prefer. */
public interface LocationBias {
}
