/*
 * Declares two separate BooleanValueProvider<Long> constants, each starting at -1L.
 */
package app.camera.util;

import observable.BooleanValueProvider;

public class UnsetLongs {
  public static final BooleanValueProvider<Long> UNSET_EXPOSURE =
      new BooleanValueProvider<>(-1L);

  public static final BooleanValueProvider<Long> UNSET_EXPOSURE_COPY =
      new BooleanValueProvider<>(-1L);
}
