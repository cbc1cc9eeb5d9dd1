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
import com.jj.recharge.network.ApiClient;
import com.jj.recharge.utils.AppUtils;
import com.jj.recharge.utils.Prefs;
import com.recharge.jj.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

public final class DomainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_domain);

        ((AppCompatImageView) findViewById(R.id.ivBack)).setOnClickListener(view -> finish());

        ((FloatingActionButton) findViewById(R.id.fabDomain)).setOnClickListener(view -> {
            // Hides the keyboard before any check so that an error or the loader is not covered.
            AppUtils.hideKeyboard(this);

            if (String.valueOf(((TextInputEditText) findViewById(R.id.etDomain)).getText()).length() > 0
                    && AppUtils.isNetworkAvailable(this, true))
                getCompositeDisposable().add(ApiClient.INSTANCE.getService().checkDomain(
                        // drop a leading scheme and/or "www." from the entered domain
                        String.valueOf(((TextInputEditText) findViewById(R.id.etDomain)).getText())
                                .replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", ""))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> showLoader())
                        .doFinally(this::hideLoader)
                        .subscribe(
                                response -> {
                                    // Any status other than 1 shows the server's message on the
                                    // input layout instead.
                                    if (response.getStatus() == 1) {
                                        Prefs.setServiceUrl(response.getServiceURL());
                                        Prefs.setBbpsUrl(response.getBbpsURL());
                                        // The flag arrives as a number; only the value 1 counts as
                                        // true.
                                        Prefs.setWhiteLabel(response.isWhiteLabel() == 1);

                                        // The configuration fetch depends on the URLs just stored,
                                        // so it is started only inside the successful domain
                                        // response.
                                        if (AppUtils.isNetworkAvailable(this, true))
                                            getCompositeDisposable().add(ApiClient.INSTANCE.getService().getConfiguration(
                                                    Prefs.getDeviceId(), ""
                                            )
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .doOnSubscribe(d -> showLoader())
                                                    .doFinally(this::hideLoader)
                                                    .subscribe(
                                                            res -> {
                                                                // Parsed and set before the status check, so
                                                                // AppUtils holds this response briefly even when its
                                                                // status is not 1.
                                                                Configuration configuration = new Gson().fromJson(res, Configuration.class);

                                                                AppUtils.setConfiguration(configuration);

                                                                // A status-1 configuration is saved as raw JSON for
                                                                // later fallback; any other status swaps in the last
                                                                // saved copy.
                                                                if (AppUtils.getConfiguration().getStatus() == 1)
                                                                    Prefs.setConfig(res.toString());
                                                                else
                                                                    AppUtils.setConfiguration(new Gson().fromJson(Prefs.getConfig(), Configuration.class));

                                                                // Preferences must be written before SplashActivity
                                                                // starts, and finish removes this screen so Back
                                                                // does not return to it.
                                                                applyConfiguration();

                                                                startActivity(new Intent(this, SplashActivity.class));

                                                                finish();
                                                            },
                                                            throwable -> {
                                                                // On a failed configuration call the saved copy is
                                                                // applied, but the user stays on this screen rather
                                                                // than moving to the splash screen.
                                                                AppUtils.setConfiguration(new Gson().fromJson(Prefs.getConfig(), Configuration.class));

                                                                applyConfiguration();
                                                            }
                                                    ));
                                    } else
                                        ((TextInputLayout) findViewById(R.id.tilDomain)).setError(response.getMsg());
                                },
                                throwable -> AppUtils.handleError(throwable, this)
                        ));
        });

        // Both buttons get the grey color darkened by 30 percent.
        ColorStateList tint = ColorStateList.valueOf(AppUtils.darkenColor(ContextCompat.getColor(this, R.color.colorGrey), 0.3f));

        ((FloatingActionButton) findViewById(R.id.fabWWW)).setBackgroundTintList(tint);
        ((FloatingActionButton) findViewById(R.id.fabDomain)).setBackgroundTintList(tint);

        // Typing any text clears the error left by a rejected domain; the lambda returns
        // Unit.INSTANCE because the Kotlin helper expects a function that returns Unit.
        AppUtils.afterTextChanged(findViewById(R.id.etDomain), string -> {
            if (string.length() > 0) ((TextInputLayout) findViewById(R.id.tilDomain)).setErrorEnabled(false);

            return Unit.INSTANCE;
        });
    }

    /**
     * Reads from the configuration currently set in AppUtils, so it must run after
     * setConfiguration.
     */
    public final void applyConfiguration() {
        Prefs.setCompanyName(AppUtils.getConfiguration().getCompanyName());
        Prefs.setEmail(AppUtils.getConfiguration().getEmail());
        Prefs.setMobile(AppUtils.getConfiguration().getMobile());
        Prefs.setLogo(AppUtils.getConfiguration().getLogo1());
        Prefs.setBgImage(AppUtils.getConfiguration().getBgImg());
        // The four colors arrive without a leading hash, so one is prepended; a body color of
        // "1A2B3C" is stored as "#1A2B3C".
        Prefs.setBodyColor(
                "#" + AppUtils.getConfiguration().getBodyColor()
        );
        Prefs.setTextColor(
                "#" + AppUtils.getConfiguration().getTextColor()
        );
        Prefs.setBgColor(
                "#" + AppUtils.getConfiguration().getBgColor()
        );
        Prefs.setBgTextColor(
                "#" + AppUtils.getConfiguration().getBgTextColor()
        );
    }
}
