// Stand-in for the SDK components module's dialog (the real SDK is not served): a platform dialog whose
// content and buttons come from a delegate.
package com.taptap.sdk.components.support.dialog

import android.app.DialogFragment
import android.app.FragmentManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

class CommonDialogFragment : DialogFragment() {
    interface Delegate {
        val layoutRes: Int

        fun onViewCreated(dialog: CommonDialogFragment, view: View)
    }

    private var delegate: Delegate? = null
    private var manager: FragmentManager? = null
    private var width = ViewGroup.LayoutParams.MATCH_PARENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return delegate?.let { inflater.inflate(it.layoutRes, container, false) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        delegate?.onViewCreated(this, view)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(width, height)
        }
    }

    fun show() = show(manager, "CommonDialogFragment")

    class Builder(private val manager: FragmentManager?) {
        private val fragment = CommonDialogFragment().apply { arguments = Bundle() }

        fun setDelegate(delegate: Delegate) = apply { fragment.delegate = delegate }

        fun putExtras(key: String, value: String) = apply { fragment.arguments.putString(key, value) }

        fun setWidth(px: Int) = apply { fragment.width = px }

        fun setHeight(px: Int) = apply { fragment.height = px }

        fun build() = fragment.also { it.manager = manager }
    }
}
