package model

import kotlinx.serialization.Serializable

/** The web client's account list, as sent with "updateAccounts". */
@Serializable
data class AccountListResponse(val accounts: List<Account> = emptyList())
