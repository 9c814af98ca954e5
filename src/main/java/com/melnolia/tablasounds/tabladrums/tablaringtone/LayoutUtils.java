/*
 * Reads two grid settings from resources through the given context, so their values can vary with
 * resource qualifiers such as screen width.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.content.Context;

/**
 * The grid settings kept in the app's resources.
 */
public final class LayoutUtils {

  private LayoutUtils() {
  }

  /**
   * Whether grids adapt their column count to the width they get.
   */
  public static boolean usesAdaptiveColumns(Context context) {
    return context.getResources().getBoolean(R.bool.adaptive_columns);
  }

  /**
   * The width in pixels that the default number of columns was made for.
   */
  public static int getDefaultGridWidth(Context context) {
    // getDimensionPixelSize rounds the value to whole pixels for the device density.
    return context.getResources().getDimensionPixelSize(R.dimen.default_grid_width);
  }
}
