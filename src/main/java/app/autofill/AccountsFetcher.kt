package app.autofill

import com.elrilio.android.sdk.autofill.PasswordManagerAutoFillComponent

/**
 * Suspends until the component's autofill storage returns its accounts.
 */
internal suspend fun PasswordManagerAutoFillComponent.getAllAccounts() =
    autoFillStorage.loadAccounts()
