/*
 * AppModule's factory makes it, and it reads the device's ANDROID_ID once and builds its Retrofit
 * client against ServerUrl. Each getSid call first checks the network, then sets LOADING and sends
 * the request. The reply lands in data as SUCCESS or ERROR, and every cookie it sets overwrites
 * the name and value kept in Preferences. getSid must run on the main thread, because setValue
 * refuses other threads; the callback uses postValue, which works from any thread.
 */
package mds.dragonlords.ui;

import android.app.Application;
import android.provider.Settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import mds.dragonlords.MainActivity;
import mds.dragonlords.R;
import mds.dragonlords.data.network.main.Resource;
import mds.dragonlords.utils.AppConstant;
import mds.dragonlords.utils.CodingKeys;
import mds.dragonlords.utils.Connectivity;
import mds.dragonlords.utils.Preferences;
import okhttp3.Cookie;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Asks the game's server for a session. The reply's text goes to getdata(); the cookie it sets is
 * stored in Preferences, from where MainActivity loads cookieName and cookieValue.
 */
public class HomeViewModel extends ViewModel {

    interface SessionApi {
        @GET
        Call<String> getSid(@Url String url, @Query("deviceid") String deviceId, @Query("height") int height,
                            @Query("width") int width, @Query("density") float density);
    }

    public final MutableLiveData<String> cookieName = new MutableLiveData<>();
    public final MutableLiveData<String> cookieValue = new MutableLiveData<>();
    public final MutableLiveData<String> deviceId = new MutableLiveData<>();
    private final MutableLiveData<Resource<String>> data = new MutableLiveData<>();
    private final Application application;
    private final Preferences preferences;
    /** Built once; each request names its whole URL, so a moved ServerUrl is followed. */
    private final SessionApi sessionApi;

    public HomeViewModel(Application application, Preferences preferences) {
        this.application = application;
        this.preferences = preferences;
        sessionApi = new Retrofit.Builder().baseUrl(MainActivity.ServerUrl).addConverterFactory(ScalarsConverterFactory.create()).build()
                .create(SessionApi.class);
        deviceId.setValue(Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public LiveData<Resource<String>> getdata() {
        return data;
    }

    /**
     * Without a network the answer is at once an error whose message is no_internet_connection.
     * Otherwise LOADING, then SUCCESS with the reply's text, or ERROR (an HttpException when the
     * server answers with an error).
     */
    public void getSid(int height, int width, float density) {
        if (!Connectivity.checkInternetConnection(application)) {
            data.setValue(new Resource<>(Resource.Status.ERROR, null, new Exception(application.getString(R.string.no_internet_connection))));
            return;
        }
        // Observers see LOADING before the request leaves, so they can show progress until the
        // answer is posted.
        data.setValue(new Resource<>(Resource.Status.LOADING, null, null));
        sessionApi.getSid(MainActivity.ServerUrl + AppConstant.SESSION_PATH, deviceId.getValue(), height, width, density)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (!response.isSuccessful()) {
                            // The HttpException keeps the response, so its code and error body
                            // stay readable, for instance by JsonParser.getErrorMessage.
                            data.postValue(new Resource<>(Resource.Status.ERROR, null, new HttpException(response)));
                            return;
                        }
                        // Cookies are parsed from the Set-Cookie headers against the URL of the
                        // request that produced this response. With several cookies the last one's
                        // name and value remain; with none the stored pair is left as it was.
                        for (Cookie cookie : Cookie.parseAll(response.raw().request().url(), response.headers())) {
                            preferences.putString(CodingKeys.CookieName_KEY.getKey(), cookie.name());
                            preferences.putString(CodingKeys.CookieValue_KEY.getKey(), cookie.value());
                        }
                        data.postValue(new Resource<>(Resource.Status.SUCCESS, response.body(), null));
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Reached when no HTTP answer came at all, such as a refused connection or
                        // a timeout.
                        data.postValue(new Resource<>(Resource.Status.ERROR, null, t));
                    }
                });
    }
}
