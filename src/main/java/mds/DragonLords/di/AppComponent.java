/*
 * The app-wide Dagger graph. Its @Singleton scope lets AppModule's Preferences be built once.
 * AndroidSupportInjectionModule supplies the activity injectors, and the Factory builds the graph
 * from the BaseApplication.
 */
package mds.dragonlords.di;

import javax.inject.Singleton;

import dagger.Component;
import dagger.android.AndroidInjector;
import dagger.android.support.AndroidSupportInjectionModule;
import mds.dragonlords.base.BaseApplication;

@Singleton
@Component(modules = {AndroidSupportInjectionModule.class, AppModule.class})
public interface AppComponent extends AndroidInjector<BaseApplication> {

    @Component.Factory
    interface Factory extends AndroidInjector.Factory<BaseApplication> {
    }
}
