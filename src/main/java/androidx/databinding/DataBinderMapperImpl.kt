package androidx.databinding

import android.view.View
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.databinding.CertificateItemLayoutBinding

/**
 * The mapper DataBindingUtil loads, as the data-binding generator would write it for this app:
 * layout id to binding class, for the one data-binding layout, certificate_item_layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? {
        return if (layoutId == R.layout.certificate_item_layout) CertificateItemLayoutBinding(component, view) else null
    }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? {
        return if (views.size == 1) getDataBinder(component, views[0], layoutId) else null
    }

    override fun getLayoutId(tag: String?): Int {
        return if (tag == "layout/certificate_item_layout_0") R.layout.certificate_item_layout else 0
    }

    override fun convertBrIdToString(localId: Int): String? = null
}
