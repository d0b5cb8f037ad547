package security

/** The JCA provider the app adds at start: the served BouncyCastle provider. */
typealias SecurityProvider = org.bouncycastle.jce.provider.BouncyCastleProvider
