/*
 * Gives crypto subclasses a mutable, nullable CryptoSalt key, unset by default.
 */
package crypto

import app.model.CryptoSalt

abstract class CryptoBase(
    var key: CryptoSalt? = null
)
