/*
 * Base of the app's injected activities. DaggerAppCompatActivity injects in onCreate, so
 * providerFactory is set once super.onCreate has returned. The progress methods share one app-wide
 * ProgressDialog, so hideProgress closes it whichever activity showed it.
 */
package mds.dragonlords.base;

import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import javax.inject.Inject;

import dagger.android.support.DaggerAppCompatActivity;
import mds.dragonlords.utils.ProgressDialog;

/**
 * An activity that Dagger injects, with the progress dialog and messages its screens share.
 */
public abstract class BaseActivity extends DaggerAppCompatActivity {

    @Inject
    public ViewModelProvider.Factory providerFactory;

    public void showProgress() {
        ProgressDialog.getInstance().show(this);
    }

    public void hideProgress() {
        ProgressDialog.getInstance().dismiss();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
