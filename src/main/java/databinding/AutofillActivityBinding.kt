package databinding

import androidx.constraintlayout.widget.ConstraintLayout
import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent
import com.elrilio.android.sdk.ui.views.NotLoggedInScreen
import com.elrilio.android.sdk.ui.views.PinScreen

/** The views of the autofill unlock activity's layout (activity_auto_fill). */
class AutofillActivityBinding(
    val root: ConstraintLayout,
    val autoFill: PasswordManagerAutoFillComponent,
    val notLoggedIn: NotLoggedInScreen,
    val pinScreen: PinScreen
)
