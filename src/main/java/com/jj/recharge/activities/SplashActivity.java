/*
 * Decides where the app goes at launch. It resolves the stored role key to a role value and sets
 * the service endpoints. For a user marked as logged in, it first checks the session with the
 * server and then calls navigateNext; otherwise it calls navigateNext directly. navigateNext uses
 * a stored configuration JSON if there is one; if not, it downloads the configuration, keeps it or
 * a stored fallback, and relaunches this activity. All requests go into disposables, which
 * onDestroy disposes.
 */
package com.jj.recharge.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.jj.recharge.network.ApiClient;
import com.jj.recharge.utils.AppUtils;
import com.jj.recharge.utils.Prefs;
import com.jj.recharge.models.Configuration;
import com.jj.recharge.models.Roles;
import com.recharge.jj.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class SplashActivity extends AppCompatActivity {
    public CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Role value sent with the configuration request; it stays empty when no role key is stored.
     */
    public String userRole = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (Prefs.getRoleKey().length() > 0) {
            // Exactly one role must match the stored key
            Roles matchedRole = null;
            boolean found = false;
            for (Roles role : AppUtils.getRoles()) {
                if (Objects.equals(role.getKey(), Prefs.getRoleKey())) {
                    // A second match throws IllegalArgumentException, and no match after the loop
                    // throws NoSuchElementException; either one propagates out of onCreate.
                    if (found) {
                        throw new IllegalArgumentException("Collection contains more than one matching element.");
                    }
                    found = true;
                    matchedRole = role;
                }
            }
            if (!found) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            userRole = matchedRole.getValue();
        }

        // Endpoints are rewritten on every launch, before any request below is built.
        Prefs.setServiceUrl("http://api.example/Android-Service.asmx");
        Prefs.setBbpsUrl("http://api.example/Android-Service-BBPS.asmx");
        // Resets the popup flag to not shown at each launch.
        Prefs.setPopupShown(false);

        // The stored login flag chooses between a session check and going straight to
        // navigateNext.
        if (Prefs.getPreferences().getBoolean("is_user_login_to_classified", false)) {
            AppUtils.applyTheme(this);
            AppUtils.loadImage(findViewById(R.id.ivLogo), Prefs.getLogo());
            String background = Prefs.getPreferences().getString("BACKGROUND", "");
            AppUtils.loadImage(findViewById(R.id.ivBg), background != null ? background : "");
            if (AppUtils.isNetworkAvailable(this, true)) {
                //noinspection Convert2MethodRef,AndroidLintCheckResult
                Disposable request = ApiClient.INSTANCE.getService().checkLogin(Prefs.getUserName(), Prefs.getToken())
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            // Status 0 shows the app-disabled screen and any other status
                            // continues; a null response does nothing, and a failed request also
                            // shows the disabled screen.
                            if (response != null) {
                                if (response.getStatus() == 0)
                                    AppUtils.showAppDisabled(SplashActivity.this);
                                else
                                    navigateNext();
                            }
                        }, throwable -> AppUtils.showAppDisabled(SplashActivity.this));

                disposables.add(request);
            }
        } else {
            AppUtils.loadImage(findViewById(R.id.ivLogo), Prefs.getLogo());
            String background = Prefs.getPreferences().getString("BACKGROUND", "");
            AppUtils.loadImage(findViewById(R.id.ivBg), background != null ? background : "");
            navigateNext();
        }
    }

    /**
     * Reads the configuration currently set in AppUtils, so setConfiguration must run first.
     * Colors gain a leading #, so a body color of FF0000 is stored as #FF0000.
     */
    public final void saveCompanyConfig() {
        Prefs.setCompanyName(AppUtils.getConfiguration().getCompanyName());
        Prefs.setEmail(AppUtils.getConfiguration().getEmail());
        Prefs.setMobile(AppUtils.getConfiguration().getMobile());
        Prefs.setLogo(AppUtils.getConfiguration().getLogo1());

        String bodyColor = "#" + AppUtils.getConfiguration().getBodyColor();
        String textColor = "#" + AppUtils.getConfiguration().getTextColor();
        Prefs.setBodyColor(bodyColor);
        Prefs.setTextColor(textColor);
    }

    public final void navigateNext() {
        // A stored configuration JSON skips the network entirely. finish removes the splash so
        // Back doesn't return to it.
        if (Prefs.getConfig().length() > 0) {
            Configuration configuration = new Gson()
                    .fromJson(Prefs.getConfig(), Configuration.class);
            AppUtils.setConfiguration(configuration);
            if (Prefs.getPreferences().getBoolean("is_user_login_to_classified", false))
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            else
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        } else {
            if (AppUtils.isNetworkAvailable(this, true)) {
                //noinspection Convert2MethodRef,AndroidLintCheckResult
                Disposable request = ApiClient.INSTANCE.getService().getConfiguration(Prefs.getDeviceId(), userRole)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            // Set before the status check, because that check reads the
                            // configuration back through AppUtils.
                            Configuration configuration = new Gson().fromJson(response, Configuration.class);
                            AppUtils.setConfiguration(configuration);

                            //Update Prefs Configuration
                            if (AppUtils.getConfiguration().getStatus() == 1) {
                                // Only a status-1 configuration is saved; any other status falls
                                // back to the JSON stored earlier.
                                Prefs.setConfig(response.toString());
                            } else {
                                configuration = new Gson()
                                        .fromJson(Prefs.getConfig(), Configuration.class);
                                // No configuration was saved yet, so there is none to fall back on.
                                if (configuration == null) {
                                    AppUtils.showAppDisabled(SplashActivity.this);
                                    return;
                                }
                                AppUtils.setConfiguration(configuration);
                            }
                            saveCompanyConfig();

                            // Relaunching reruns onCreate, where navigateNext finds the stored
                            // configuration and opens the main or login screen.
                            Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
                            startActivity(intent);
                            finish();
                        }, throwable -> {
                            // On a request error, the stored configuration is used if one parses
                            // and company details are saved, but no screen is started from here.
                            Configuration configuration = new Gson()
                                    .fromJson(Prefs.getConfig(), Configuration.class);
                            if (configuration == null) {
                                AppUtils.showAppDisabled(SplashActivity.this);
                                return;
                            }
                            AppUtils.setConfiguration(configuration);
                            saveCompanyConfig();
                        });

                disposables.add(request);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops pending callbacks from starting screens after this activity is gone.
        disposables.dispose();
    }
}
