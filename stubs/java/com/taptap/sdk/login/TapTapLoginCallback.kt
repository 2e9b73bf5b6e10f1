// Stand-in for the SDK login module's status callback (the real SDK is not served). The stand-in's
// codes: 200001 signed in, 200004 signed out (TapTapLogin).
package com.taptap.sdk.login

interface TapTapLoginCallback {
    fun onLoginStatusChange(status: Int)
}
