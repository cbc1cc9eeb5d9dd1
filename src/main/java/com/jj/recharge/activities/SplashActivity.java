package com.jj.recharge.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.app.core.ViewIds;
import com.app.core.network.ApiClient;
import com.app.core.util.AppUtils;
import com.app.core.util.Prefs;
import com.jj.recharge.models.Configuration;
import com.jj.recharge.models.Roles;
import com.recharge.jj.R;

import f.f.b.j_2;
import f.f.b.o;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class SplashActivity extends AppCompatActivity {
    public g.a.j.a disposables = new g.a.j.a();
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

        Prefs.setBaseUrl("http://api.example/Android-Service.asmx");
        Prefs.setBbpsUrl("http://api.example/Android-Service-BBPS.asmx");
        Prefs.setPopupShown(false);

        if (Prefs.getPreferences().getBoolean("is_user_login_to_classified", false)) {
            AppUtils.applyTheme(this);
            AppUtils.loadImage(findViewById(ViewIds.ivLogo), Prefs.getLogo(), 0, false, 6);
            String background = Prefs.getPreferences().getString("BACKGROUND", "");
            AppUtils.loadImage(findViewById(ViewIds.ivBg), background != null ? background : "", 0, false, 6);
            if (AppUtils.isOnline(this, true)) {
                //noinspection Convert2MethodRef,AndroidLintCheckResult
                g.a.j.b subscribe = ApiClient.INSTANCE.getService().checkLogin(Prefs.getLoginId(), Prefs.getToken())
                        .g(g.a.n.a.a_3).c(g.a.i.a.a.a())
                        .d(response -> {
                            if (response != null) {
                                if (response.getStatus() == 0)
                                    AppUtils.showAppDisabled(SplashActivity.this);
                                else
                                    navigateNext();
                            }
                        }, throwable -> AppUtils.showAppDisabled(SplashActivity.this));

                disposables.d(subscribe);
            }
        } else {
            AppUtils.loadImage(findViewById(ViewIds.ivLogo), Prefs.getLogo(), 0, false, 6);
            String background = Prefs.getPreferences().getString("BACKGROUND", "");
            AppUtils.loadImage(findViewById(ViewIds.ivBg), background != null ? background : "", 0, false, 6);
            navigateNext();
        }
    }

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
        if (Prefs.getConfig().length() > 0) {
            Configuration configuration = f.f.a.a.c.n.c.z0(Configuration.class)
                    .cast(new j_2().e(Prefs.getConfig(), Configuration.class));
            AppUtils.setConfiguration(configuration);
            if (Prefs.getPreferences().getBoolean("is_user_login_to_classified", false))
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            else
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        } else {
            if (AppUtils.isOnline(this, true)) {
                //noinspection Convert2MethodRef,AndroidLintCheckResult
                g.a.j.b subscribe = f.f.a.a.c.n.c.d(ApiClient.INSTANCE.getService(), null, userRole, 1, null)
                        .g(g.a.n.a.a_3).c(g.a.i.a.a.a())
                        .d(response -> {
                            Configuration configuration = new j_2().b((o) response, Configuration.class);
                            AppUtils.setConfiguration(configuration);

                            //Update Prefs Configuration
                            if (AppUtils.getConfiguration().getStatus() == 1) {
                                Prefs.setConfig(response.toString());
                            } else {
                                configuration = f.f.a.a.c.n.c.z0(Configuration.class)
                                        .cast(new j_2().e(Prefs.getConfig(), Configuration.class));
                                AppUtils.setConfiguration(configuration);
                            }
                            saveCompanyConfig();

                            Intent intent = new Intent(SplashActivity.this, SplashActivity.class);
                            startActivity(intent);
                            finish();
                        }, throwable -> {
                            Configuration configuration = f.f.a.a.c.n.c.z0(Configuration.class)
                                    .cast(new j_2().e(Prefs.getConfig(), Configuration.class));
                            AppUtils.setConfiguration(configuration);
                            saveCompanyConfig();
                        });

                disposables.d(subscribe);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.c();
    }
}
