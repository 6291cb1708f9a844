/*
 * Runs as a Robolectric test and prints what the app did. It starts a local GameServer with two
 * unread messages, points ServerUrl at it, gives the device a random id and launches MainActivity.
 * After the WebView's first POST it prints the server URL, the post's target and data, and the
 * badge, then stops the server.
 */
package mds.dragonlords;

import static org.robolectric.RuntimeEnvironment.getApplication;

import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

import gameserver.GameServer;

/**
 * Starts the app: MainActivity in Robolectric, its host here, against the game-server stand-in on
 * loopback, and prints what it did. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer();
        server.unread = 2;
        // HomeViewModel reads ServerUrl in its constructor, so it is set before the activity is
        // launched.
        MainActivity.ServerUrl = server.url();
        // The device's own id, which a phone has from its first start.
        Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().substring(0, 8));

        MainActivity activity = MainActivityTest.launch().get();
        PostRecordingWebView web = Shadow.extract(activity.findViewById(R.id.wb));
        // waitFor gives up silently after five seconds, and then the post lines print null.
        MainActivityTest.waitFor(() -> web.postedUrl != null);
        System.out.println("Game server stand-in: " + server.url());
        System.out.println("WebView POST to: " + web.postedUrl);
        System.out.println("Post data: " + web.postedData);
        // With two unread on the server a normal run prints 2; "hidden" means the badge never
        // appeared.
        System.out.println("Badge: " + (MainActivity.badge.getVisibility() == View.VISIBLE ? MainActivity.tv.getText() : "hidden"));
        server.stop();
    }
}
