/*
 * Wraps the inflated debug overlay layout in a FrameLayout and keeps its binding so the coroutine
 * and listener classes can update its views. Tapping the fab toggles the scroll view panel. The
 * fab stays invisible until updateViews runs, which also refreshes the root mock label from the
 * default shared preferences. pwmComponent is lateinit and must be assigned before anything reads
 * it. showSnackbar shows short, green-tinted snackbars on the overlay root.
 */
package app.pin

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import app.databinding.DebugOverlayBinding
import androidx.preference.PreferenceManager
import app.notifications.SessionManager
import com.google.android.material.snackbar.Snackbar
import com.elrilio.android.sdk.PasswordManagerComponent
import com.elrilio.android.R

@SuppressLint("ClickableViewAccessibility")
class DebugOverlay @JvmOverloads constructor(
  context: Context,
) : FrameLayout(context, null, 0) {
  lateinit var pwmComponent: PasswordManagerComponent

  @JvmField var viewBinding: DebugOverlayBinding

  val sessionManager = SessionManager(context)

  init {
    // The layout is inflated without a parent, so its root is attached explicitly by addView at
    // the end of this block.
    val view = LayoutInflater.from(context)
      .inflate(R.layout.debug_overlay, null)
    viewBinding = DebugOverlayBinding.bind(view)
    viewBinding.fab.setOnClickListener {
      viewBinding.scrollView.isVisible = !viewBinding.scrollView.isVisible
    }
    // INVISIBLE rather than GONE keeps the fab's space in the layout while it cannot be tapped.
    viewBinding.fab.visibility = View.INVISIBLE

    addView(viewBinding.root)
  }

  @SuppressLint("SetTextI18n")
  fun showRootStatus() {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    // null when no mock value has been stored
    val isDeviceRootedOverlay = if (preferences.contains("DEBUG_isDeviceRooted"))
      preferences.getBoolean("DEBUG_isDeviceRooted", false)
    else null
    // Shows "Root mock: null" when no mock value is stored, and otherwise "true" or "false".
    viewBinding.rootMockButton.text = "Root mock: $isDeviceRootedOverlay"
  }

  /** Called once the overlay's actions are wired: shows the root mock and the fab. */
  fun updateViews() {
    showRootStatus()
    viewBinding.fab.visibility = View.VISIBLE
  }

  fun showSnackbar(message: String) {
    (Snackbar.make(viewBinding.root, message, Snackbar.LENGTH_SHORT))
      .apply { this.view.backgroundTintList = ColorStateList.valueOf(Color.GREEN) }
      .show()
  }
}
