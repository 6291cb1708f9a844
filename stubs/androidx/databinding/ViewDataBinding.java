/*
 * Stand-in for androidx.databinding's ViewDataBinding, which is not served on Maven Central.
 * Only the members this app calls.
 */
package androidx.databinding;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {

    /**
     * The hand-written bindings bind no LiveData, so there is nothing for the owner to observe.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
    }
}
