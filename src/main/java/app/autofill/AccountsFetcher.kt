package app.autofill

import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent

/**
 * Suspends until the component's autofill service returns its accounts.
 */
internal suspend fun PasswordManagerAutoFillComponent.getAllAccounts() =
    autoFillService.loadAccounts()
