package com.obvotec.agylia.agylia.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.obvotec.agylia.agylia.R

/**
 * The binding the data-binding generator makes from certificate_item_layout (variables name and
 * date, shown in cert_name_txt and cert_date_txt). No generator runs in this build and aapt
 * cannot read <layout> files, so the layout is a plain one and this class is written by hand.
 */
class CertificateItemLayoutBinding(bindingComponent: DataBindingComponent?, root: View) : ViewDataBinding(bindingComponent, root, 0) {
    val certNameTxt: TextView = root.findViewById(R.id.cert_name_txt)
    val certDateTxt: TextView = root.findViewById(R.id.cert_date_txt)
    private var dirty = false

    var name: String? = null
        set(value) { field = value; invalidateAll() }
    var date: String? = null
        set(value) { field = value; invalidateAll() }

    init {
        setRootTag(root)
        invalidateAll()
    }

    // Runs on the next frame after a change, or at once through executePendingBindings.
    override fun executeBindings() {
        dirty = false
        certNameTxt.text = name
        certDateTxt.text = date
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
}
