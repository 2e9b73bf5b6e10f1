/*
 * Reports the soft keyboard showing, hiding and changing height to its implementer.
 */
package com.taptap.sdk.relation.lite.internal

internal interface KeyboardChangeCallback {
    fun onKeyboardShow()

    fun onKeyboardHidden()

    fun onKeyboardHeightChanged(totalBottomHeight: Int, keyboardHeight: Int)
}
