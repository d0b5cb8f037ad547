package com.elrilio.android

import android.app.Application
import android.content.pm.PackageManager
import org.bouncycastle.jce.provider.BouncyCastleProvider
import app.support.PackageInfoUtils
import java.security.Security

open class App : Application() {
    /**
     * Registered in the constructor, so the provider exists before onCreate or any later crypto
     * call runs.
     */
    init { Security.addProvider(BouncyCastleProvider()) }

    final override fun onCreate() {
        super.onCreate()

        // If the package lookup fails, the error is swallowed and startup continues without
        // reading the version code.
        try {
            PackageInfoUtils.getVersionCode(
                PackageInfoUtils.getPackageInfo(packageManager, packageName)
            )
        } catch (e: PackageManager.NameNotFoundException) {}
    }
}
