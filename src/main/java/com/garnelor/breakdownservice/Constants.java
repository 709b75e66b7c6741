/*
 * Holds the fixed map area used for location search and a default point inside it.
 */
package com.garnelor.breakdownservice;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

public class Constants {
  public static final RectangularBounds serviceArea =
      RectangularBounds.newInstance(new LatLng(2.606662, 101.125250),
          new LatLng(3.408924, 101.881933));
  /**
   * Lies inside serviceArea (3.137 between 2.607 and 3.409; 101.689 between 101.125 and 101.882).
   */
  public static final LatLng defaultLocation = new LatLng(3.137112, 101.688929);
}
