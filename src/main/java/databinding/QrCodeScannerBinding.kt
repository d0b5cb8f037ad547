package databinding

import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout

/** Binding of the QR code scanner layout: its root and the camera preview. */
class QrCodeScannerBinding(
    val root: ConstraintLayout,
    val previewView: PreviewView,
)
