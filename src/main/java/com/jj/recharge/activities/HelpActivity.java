package com.jj.recharge.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.recharge.app.ViewIds;
import com.recharge.app.ui.ToastType;
import com.recharge.app.utils.AppUtils;
import com.recharge.app.utils.Prefs;
import com.recharge.jj.R;

import kotlin.Unit;

/**
 * Support screen: dial the stored mobile number or send the typed query by email.
 */
public final class HelpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        setToolbarTitle(R.string.help);

        AppUtils.applyTheme(this);

        ((FloatingActionButton) findViewById(ViewIds.fabCS)).setBackgroundTintList(AppUtils.getButtonTintList());

        ((AppCompatTextView) findViewById(ViewIds.tvOR)).setBackgroundTintList(AppUtils.getButtonTintList());

        // Color.parseColor throws IllegalArgumentException if the stored primary colour is not a
        // parseable colour string.
        AppUtils.applyBoxStrokeColor(((TextInputLayout) findViewById(ViewIds.tilQuery)), Color.parseColor(Prefs.getPrimaryColor()));

        ((MaterialButton) findViewById(ViewIds.btnCall)).setBackgroundTintList(AppUtils.getButtonTintList());
        ((MaterialButton) findViewById(ViewIds.btnEmail)).setBackgroundTintList(AppUtils.getButtonTintList());

        // Calling needs a mobile of exactly 10 characters. Any other length greys the button and
        // disables it.
        if (Prefs.getMobile().isEmpty() || Prefs.getMobile().length() != 10) {
            ((MaterialButton) findViewById(ViewIds.btnCall)).setEnabled(false);
            ((MaterialButton) findViewById(ViewIds.btnCall)).setBackgroundTintList(AppUtils.getColorTint(this, R.color.colorGrey2));
        }

        AppUtils.bindTextWatcher(((TextInputEditText) findViewById(ViewIds.etQuery)), string -> {
            if (string.length() > 0) ((TextInputLayout) findViewById(ViewIds.tilQuery)).setErrorEnabled(false);

            return Unit.INSTANCE;
        });

        ((MaterialButton) findViewById(ViewIds.btnCall)).setOnClickListener(view -> {
            // The click repeats the length check, so a too-short or too-long number never reaches
            // the dialer.
            if (Prefs.getMobile().length() == 10) {
                Intent intent = new Intent(Intent.ACTION_DIAL);

                intent.setData(Uri.parse("tel:" + Prefs.getMobile()));

                startActivity(intent);
            }
        });

        ((MaterialButton) findViewById(ViewIds.btnEmail)).setOnClickListener(view -> {
            // An empty query blocks sending and sets an error, which the watcher above clears once
            // text is typed.
            if (String.valueOf(((TextInputEditText) findViewById(ViewIds.etQuery)).getText()).length() > 0) {
                // The recipient is read straight from the "EMAIL" key. A missing value becomes "",
                // so the recipient may be blank.
                String storedEmail = Prefs.getPreferences().getString("EMAIL", "");
                String email = storedEmail != null ? storedEmail : "";
                String query = String.valueOf(((TextInputEditText) findViewById(ViewIds.etQuery)).getText());

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setData(Uri.parse("mailto:"));

                // setType clears the mailto data set just above, so the chooser matches on the
                // text/plain type alone.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Need Support");
                intent.putExtra(Intent.EXTRA_TEXT, query);

                // If no app can handle the chooser, the exception message is shown as an error
                // toast instead of crashing.
                try {
                    startActivity(Intent.createChooser(intent, "Choose Email Client..."));
                } catch (Exception ex) {
                    AppUtils.showToast(this, String.valueOf(ex.getMessage()), ToastType.ERROR, null, 4);
                }
            } else
                ((TextInputLayout) findViewById(ViewIds.tilQuery)).setError("Please enter your query");
        });
    }
}
