/*
 * Maps a chosen tab to a page. It takes the item id's resource entry name, drops "Menu",
 * upper-cases the rest to pick an Ekran constant, stores that path in the static MainActivity.url
 * and loads ServerUrl plus the path. MenuKingdom gives KINGDOM, whose page the tests show is
 * mykingdom.php.
 */
package mds.dragonlords.ui;

import android.view.MenuItem;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Locale;

import mds.DragonLords.nowe.Ekran;
import mds.dragonlords.MainActivity;
import mds.dragonlords.R;

/**
 * The bottom navigation's listener: a tab's id is "Menu" + the name of its Ekran screen.
 */
public class NavigationEventHandler implements BottomNavigationView.OnNavigationItemSelectedListener {

    private final MainActivity activity;

    public NavigationEventHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Makes the screen's page MainActivity.url, where the next session is posted too, and loads it
     * in the session the WebView already has.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Locale.ROOT keeps the upper-casing the same in every device language. A name with no
        // matching constant makes Ekran.valueOf throw IllegalArgumentException.
        String screen = activity.getResources().getResourceEntryName(item.getItemId()).substring("Menu".length());
        MainActivity.url = Ekran.valueOf(screen.toUpperCase(Locale.ROOT)).path;
        WebView wb = activity.findViewById(R.id.wb);
        wb.loadUrl(MainActivity.ServerUrl + MainActivity.url);
        // Returning true shows the item as selected.
        return true;
    }
}
