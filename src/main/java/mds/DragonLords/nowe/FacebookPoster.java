/*
 * Posts a message to the Facebook feed with a link, image, title and caption taken from string
 * resources. tryToPostAndAuthorize opens the active session, which may show a login screen, and
 * its callback calls tryToPost once the state is OPENED. tryToPost then builds the feed dialog
 * parameters and shows the dialog. When the dialog completes with a post id, that id goes to the
 * listener. The login result must reach the session through authorizeCallback or onActivityResult
 * before the open can finish.
 */
package mds.DragonLords.nowe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import mds.DragonLords.R;

/**
 * Posts to the Facebook feed through the feed dialog, opening a session first if needed.
 */
public class FacebookPoster extends Activity {

    /**
     * The activity used to open the session, read resources and host the dialog; it is a separate
     * object from this instance.
     */
    private Activity context;
    private FacebookPostListener facebookPostListener;

    public interface FacebookPostListener {
        public void posted(String postId);
    }

    public FacebookPoster(Activity context, FacebookPostListener facebookPostListener, Context applicationContext) {
        super();
        this.context = context;
        this.facebookPostListener = facebookPostListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login result is passed on only when a session exists, so a result that arrives with
        // no session is ignored.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode,
                    resultCode, data);
        }
    }


    public void tryToPostAndAuthorize(final String message, final String path) {
        // Passing true allows the login UI to appear. tryToPost runs once, when the session opens,
        // and not again on a later change such as a token update.
        Session.openActiveSession(context, true, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                Log.d("debug", "in call");
                Log.d("debug", "session string" + session.toString());
                if (state == SessionState.OPENED) {
                    Log.d("debug", "in call session is open");
                    tryToPost(message, path);
                }
                if (session.isClosed()) {
                    Log.d("debug", "in call is closed");
                }

            }
        });

    }

    /**
     * Unlike onActivityResult, this has no null check: it needs an active session, or the call
     * throws a NullPointerException.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Session.getActiveSession().onActivityResult(context, requestCode,
                resultCode, data);
    }

    private void tryToPost(final String message, final String relativeImageUrl) {


        Resources res = context.getResources();
        String link = res.getString(R.string.facebook_link);
        final String baseImageUrl = res.getString(R.string.facebook_base_image_url);
        // Plain concatenation, so path must be relative to the base URL: a base ending in "/" plus
        // "img/a.png" gives ".../img/a.png".
        String imageUrl = baseImageUrl + relativeImageUrl;
        Bundle params = new Bundle();
        String dragonLordsFacebookTitle = res.getString(R.string.facebook_title);
        String dragonLordsFacebookCaptionName = res.getString(R.string.facebook_caption);


        params.putString("link", link);
        params.putString("picture", imageUrl);
        params.putString("name", dragonLordsFacebookTitle);
        params.putString("caption", dragonLordsFacebookCaptionName);
        params.putString("description", message);
        // This is whatever session is active at this point, normally the one that
        // tryToPostAndAuthorize has just opened.
        Session activeSession = Session.getActiveSession();
        WebDialog.FeedDialogBuilder feedDialogBuilder = new WebDialog.FeedDialogBuilder(context, activeSession, params);

        feedDialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // On cancel or error, values may be null or have no post_id; the catch logs the
                // exception, and the listener hears only about a real post id.
                try {
                    String postId = values.getString("post_id");
                    if (postId != null) {
                        facebookPostListener.posted(postId);
                    }
                } catch (Exception e) {
                    Log.i("@@@", "problem z post_id: " + e);
                }

            }
        });


        WebDialog feedDialog = feedDialogBuilder.build();
        feedDialog.show();
    }

}
