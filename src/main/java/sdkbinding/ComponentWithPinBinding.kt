package sdkbinding

import android.widget.FrameLayout
import com.elrilio.android.sdk.PasswordManagerComponent
import com.elrilio.android.sdk.ui.views.EnableAutoFillView
import com.elrilio.android.sdk.ui.views.PinScreen

/** The views of layout password_manager_component_with_pin. */
class ComponentWithPinBinding(
    val root: FrameLayout,
    val enableAutoFill: EnableAutoFillView,
    val passwordManagerComponent: PasswordManagerComponent,
    val pinScreen: PinScreen
)
