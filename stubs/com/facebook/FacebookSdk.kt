// Stand-in for the ad SDK's FacebookSdk, which is not rebuilt here: only the calls that MainActivity
// makes, and they do nothing.
package com.facebook

object FacebookSdk {
    @JvmStatic
    fun setAutoInitEnabled(flag: Boolean) {
    }

    @JvmStatic
    fun fullyInitialize() {
    }
}
