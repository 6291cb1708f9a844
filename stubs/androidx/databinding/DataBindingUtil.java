/*
 * Stand-in for androidx.databinding's DataBindingUtil, which is not served on Maven Central.
 * Only the members this app calls.
 */
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    /**
     * Sets the layout as the activity's content and creates its binding: layout some_name is
     * bound by &lt;resource package&gt;.databinding.SomeNameBinding, built from the root view.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder name = new StringBuilder(activity.getResources().getResourcePackageName(layoutId)).append(".databinding.");
        for (String part : activity.getResources().getResourceEntryName(layoutId).split("_")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        try {
            // The library finds bindings through its generated mapper; this stub loads the derived
            // class by name instead and throws IllegalStateException when no such class exists.
            return (T) Class.forName(name.append("Binding").toString()).getConstructor(View.class).newInstance(root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding for layout " + layoutId, e);
        }
    }
}
