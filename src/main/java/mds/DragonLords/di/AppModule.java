/*
 * Declares what the graph injects: a subcomponent that injects MainActivity, one shared
 * Preferences, and a ViewModelProvider.Factory made anew for each injection.
 */
package mds.dragonlords.di;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import dagger.android.ContributesAndroidInjector;
import mds.dragonlords.MainActivity;
import mds.dragonlords.base.BaseApplication;
import mds.dragonlords.ui.HomeViewModel;
import mds.dragonlords.utils.Preferences;

@Module
public abstract class AppModule {

    @ContributesAndroidInjector
    abstract MainActivity contributeMainActivity();

    @Singleton
    @Provides
    static Preferences providePreferences(BaseApplication application) {
        return new Preferences(application);
    }

    @Provides
    static ViewModelProvider.Factory provideViewModelFactory(BaseApplication application, Preferences preferences) {
        return new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // Whatever class is asked for, a new HomeViewModel is built with the graph's
                // application and Preferences; the cast throws ClassCastException for any class
                // HomeViewModel is not.
                return modelClass.cast(new HomeViewModel(application, preferences));
            }
        };
    }
}
