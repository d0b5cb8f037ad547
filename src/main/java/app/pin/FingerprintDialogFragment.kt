/*
 * Hosts the fingerprint layout in a dialog titled "Fingerprint authentication". The dialog passes
 * its buttons to callbacks set by the caller. The secondary button and cancelling the dialog call
 * cancelCallback, and the primary button calls confirmCallback. Nothing happens when a callback is
 * unset.
 */
package app.pin

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.databinding.FingerprintDialogBinding
import com.elrilio.android.R

class FingerprintDialogFragment : DialogFragment() {
  var viewBinding: FingerprintDialogBinding? = null

  var cancelCallback: (() -> Unit)? = null

  var confirmCallback: (() -> Unit)? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    val root = inflater.inflate(R.layout.fingerprint_dialog, container, false)
    viewBinding = FingerprintDialogBinding.bind(root)
    dialog?.setTitle("Fingerprint authentication")
    // Outside taps are ignored, so the user must choose a button or cancel the dialog.
    dialog?.setCanceledOnTouchOutside(false)

    viewBinding!!.secondaryButton.setOnClickListener {
      cancelCallback?.invoke()
    }

    viewBinding!!.primaryButton.setOnClickListener {
      confirmCallback?.invoke()
    }

    return viewBinding!!.root
  }

  /**
   * A back-press cancel follows the same path as the secondary button.
   */
  override fun onCancel(dialog: DialogInterface) {
    cancelCallback?.invoke()
  }

  companion object {
    const val defaultFlag = 0
  }
}
