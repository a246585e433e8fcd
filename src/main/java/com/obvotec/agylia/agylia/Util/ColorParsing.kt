/*
 * Converts #RRGGBBAA into the #AARRGGBB form that Color.parseColor reads, so #11223344 becomes
 * #44112233. Strings of any other length pass through unchanged.
 */
package com.obvotec.agylia.agylia.Util

import android.graphics.Color

object ColorParsing {
  public fun ParseRGBA(rgbaString: String): Int {
    var fixedColorString = rgbaString

    if (rgbaString.length == 9) {
      val alpha = fixedColorString.substring(7, 9)
      val color = fixedColorString.substring(1, 7)

      fixedColorString = "#" + alpha + color
    }
    return Color.parseColor(fixedColorString)
  }
}
