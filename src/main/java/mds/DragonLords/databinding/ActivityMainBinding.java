/*
 * Finds the layout's four views by id once, in the constructor, and keeps them in public fields;
 * the two setters only forward to the bottom navigation view.
 */
package mds.dragonlords.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import mds.dragonlords.R;
import mds.dragonlords.ui.NavigationEventHandler;

/**
 * The binding of layout activity_main, written by hand: no data binding compiler runs in this build.
 */
public class ActivityMainBinding extends ViewDataBinding {

    public final BottomNavigationView BottomNavigation;
    public final WebView wb;
    public final ImageView loading;
    public final View viewProgress;

    /**
     * root must be the inflated activity_main view, because an id that is not in it leaves its
     * field null.
     */
    public ActivityMainBinding(View root) {
        BottomNavigation = root.findViewById(R.id.BottomNavigation);
        wb = root.findViewById(R.id.wb);
        loading = root.findViewById(R.id.loading);
        viewProgress = root.findViewById(R.id.viewProgress);
    }

    public void setHandler(NavigationEventHandler handler) {
        BottomNavigation.setOnNavigationItemSelectedListener(handler);
    }

    /**
     * Selecting this way acts like a tap, so after setHandler the handler runs for that item.
     */
    public void setSelectedItemId(int selectedItemId) {
        BottomNavigation.setSelectedItemId(selectedItemId);
    }
}
