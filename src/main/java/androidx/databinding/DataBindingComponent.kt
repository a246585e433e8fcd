package androidx.databinding

/**
 * The component interface the data-binding generator writes for this app. The app has no
 * instance binding adapters, so it declares nothing.
 */
interface DataBindingComponent
