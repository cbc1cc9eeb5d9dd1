package com.jj.recharge.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.jj.recharge.models.Configuration;
import com.recharge.app.ViewIds;
import com.recharge.app.network.ApiClient;
import com.recharge.app.utils.AppUtils;
import com.recharge.app.utils.Prefs;
import com.recharge.jj.R;

import kotlin.Unit;

/**
 * Entry screen for a domain. A successful lookup stores the service URLs and company
 * configuration, then restarts the app at SplashActivity.
 */
public final class DomainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_domain);

        ((AppCompatImageView) findViewById(ViewIds.ivBack)).setOnClickListener(view -> finish());

        ((FloatingActionButton) findViewById(ViewIds.fabDomain)).setOnClickListener(view -> {
            AppUtils.hideKeyboard(this);

            // An empty field sends nothing and shows no error. The prefix match is case-sensitive,
            // so an upper-case scheme stays in, as does any path after the domain.
            if (String.valueOf(((TextInputEditText) findViewById(ViewIds.etDomain)).getText()).length() > 0
                    && AppUtils.checkNetwork(this, true))
                getDisposables().d(ApiClient.INSTANCE.getApiService().checkDomain(
                        // drop a leading scheme and/or "www." from the entered domain
                        String.valueOf(((TextInputEditText) findViewById(ViewIds.etDomain)).getText())
                                .replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", ""))
                        .g(g.a.n.a.a_3)
                        .c(g.a.i.a.a.a())
                        .a(disposable -> showLoader())
                        .b(this::hideLoader)
                        .d(
                                response -> {
                                    // Any other status shows the server message on the domain
                                    // field and stores nothing.
                                    if (response.getStatus() == 1) {
                                        Prefs.setServiceUrl(response.getServiceURL());
                                        Prefs.setBbpsUrl(response.getBbpsURL());
                                        // White label is true only for a value of exactly 1.
                                        Prefs.setWhiteLabel(response.isWhiteLabel() == 1);

                                        if (AppUtils.checkNetwork(this, true))
                                            getDisposables().d(ApiClient.INSTANCE.getApiService().getConfiguration(
                                                    Prefs.getDeviceId()
                                            )
                                                    .g(g.a.n.a.a_3)
                                                    .c(g.a.i.a.a.a())
                                                    .a(d -> showLoader())
                                                    .b(this::hideLoader)
                                                    .d(
                                                            res -> {
                                                                // The fresh configuration is installed first so its
                                                                // status can be read. Only status 1 caches the raw
                                                                // response; otherwise the last cached copy replaces
                                                                // it.
                                                                Configuration configuration = new Gson().fromJson(res, Configuration.class);

                                                                AppUtils.setCompanyConfig(configuration);

                                                                if (AppUtils.getCompanyConfig().getStatus() == 1)
                                                                    Prefs.setConfig(res.toString());
                                                                else
                                                                    AppUtils.setCompanyConfig(new Gson().fromJson(Prefs.getConfig(), Configuration.class));

                                                                // Must follow the status check, because
                                                                // applyConfiguration reads whichever configuration
                                                                // ended up installed.
                                                                applyConfiguration();

                                                                startActivity(new Intent(this, SplashActivity.class));

                                                                finish();
                                                            },
                                                            throwable -> {
                                                                // On a failed request the cached copy is installed
                                                                // and applied, but the screen stays open and no
                                                                // navigation happens.
                                                                AppUtils.setCompanyConfig(new Gson().fromJson(Prefs.getConfig(), Configuration.class));

                                                                applyConfiguration();
                                                            }
                                                    ));
                                    } else
                                        ((TextInputLayout) findViewById(ViewIds.tilDomain)).setError(response.getMsg());
                                },
                                throwable -> AppUtils.handleThrowable(throwable, this)
                        ));
        });

        // Both buttons use colorGrey darkened by a factor of 0.3f.
        ColorStateList tint = ColorStateList.valueOf(AppUtils.darkenColor(ContextCompat.getColor(this, R.color.colorGrey), 0.3f));

        ((FloatingActionButton) findViewById(ViewIds.fabWWW)).setBackgroundTintList(tint);
        ((FloatingActionButton) findViewById(ViewIds.fabDomain)).setBackgroundTintList(tint);

        // Typing clears an error left by a failed lookup. Emptying the field does not bring it
        // back.
        AppUtils.bindTextWatcher(((TextInputEditText) findViewById(ViewIds.etDomain)), string -> {
            if (string.length() > 0) ((TextInputLayout) findViewById(ViewIds.tilDomain)).setErrorEnabled(false);

            return Unit.INSTANCE;
        });
    }

    /**
     * Copies company details into Prefs. Each colour gets "#" prepended, so the server must send
     * bare hex: "1E88E5" becomes "#1E88E5".
     */
    public final void applyConfiguration() {
        Prefs.setCompanyName(AppUtils.getCompanyConfig().getCompanyName());
        Prefs.setEmail(AppUtils.getCompanyConfig().getEmail());
        Prefs.setMobile(AppUtils.getCompanyConfig().getMobile());
        Prefs.setLogo(AppUtils.getCompanyConfig().getLogo1());
        Prefs.setBgImage(AppUtils.getCompanyConfig().getBGImg());
        Prefs.setBodyColor(
                "#" + AppUtils.getCompanyConfig().getBodyColor()
        );
        Prefs.setTextColor(
                "#" + AppUtils.getCompanyConfig().getTextColor()
        );
        Prefs.setBgColor(
                "#" + AppUtils.getCompanyConfig().getBgColor()
        );
        Prefs.setBgTextColor(
                "#" + AppUtils.getCompanyConfig().getBgTextColor()
        );
    }
}
