/*
 * Passes each spinner selection to pwmComponent.navigate, using the RegionCodes.codes entry at the
 * selected position.
 */
package app.pin

import android.view.View
import android.widget.AdapterView
import app.regions.RegionCodes

class SpinnerItemListener(private val owner: DebugOverlay) : AdapterView.OnItemSelectedListener {
  override fun onItemSelected(
    parent: AdapterView<*>?,
    view: View?,
    position: Int,
    id: Long,
  ) {
    owner.pwmComponent.navigate(RegionCodes.codes[position])
  }

  /**
   * Clearing the selection has no effect.
   */
  override fun onNothingSelected(parent: AdapterView<*>?) {}
}
