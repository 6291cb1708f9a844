/*
 * Creates the AppComponent through its generated factory with this application, the instance
 * AppModule's providers receive; DaggerApplication then injects activities from that graph.
 */
package mds.dragonlords.base;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;
import mds.dragonlords.di.DaggerAppComponent;

/**
 * Builds the Dagger graph that injects the activities.
 */
public class BaseApplication extends DaggerApplication {

    @Override
    protected AndroidInjector<? extends DaggerApplication> applicationInjector() {
        return DaggerAppComponent.factory().create(this);
    }
}
