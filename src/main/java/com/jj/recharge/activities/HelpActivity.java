/*
 * Support screen offering a phone call to the stored mobile number or an email containing the
 * user's typed query, styled with the shared button tint. The call button is disabled and greyed
 * unless the stored number has exactly 10 characters. The email button opens a chooser of clients,
 * or shows an error under the query field when nothing is typed.
 */
package com.jj.recharge.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.content.ContextCompat;

import com.jj.recharge.utils.AppUtils;
import com.jj.recharge.utils.Prefs;
import com.jj.recharge.utils.ToastType;
import com.recharge.jj.R;

import kotlin.Unit;

public final class HelpActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        setToolbarTitle(R.string.help);

        AppUtils.applyTheme(this);

        ((FloatingActionButton) findViewById(R.id.fabCS)).setBackgroundTintList(AppUtils.getButtonTintList());

        ((AppCompatTextView) findViewById(R.id.tvOR)).setBackgroundTintList(AppUtils.getButtonTintList());

        AppUtils.tintInputLayout(findViewById(R.id.tilQuery), 0f);

        ((MaterialButton) findViewById(R.id.btnCall)).setBackgroundTintList(AppUtils.getButtonTintList());
        ((MaterialButton) findViewById(R.id.btnEmail)).setBackgroundTintList(AppUtils.getButtonTintList());

        // A number of any length other than 10 (empty included) disables the call button and greys
        // it out.
        if (Prefs.getMobile().isEmpty() || Prefs.getMobile().length() != 10) {
            ((MaterialButton) findViewById(R.id.btnCall)).setEnabled(false);
            ((MaterialButton) findViewById(R.id.btnCall)).setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorGrey2));
        }

        AppUtils.afterTextChanged(findViewById(R.id.etQuery), string -> {
            if (string.length() > 0) ((TextInputLayout) findViewById(R.id.tilQuery)).setErrorEnabled(false);

            return Unit.INSTANCE;
        });

        ((MaterialButton) findViewById(R.id.btnCall)).setOnClickListener(view -> {
            // Rechecked on tap; ACTION_DIAL only opens the dialer with the number filled in and
            // places no call.
            if (Prefs.getMobile().length() == 10) {
                Intent intent = new Intent(Intent.ACTION_DIAL);

                intent.setData(Uri.parse("tel:" + Prefs.getMobile()));

                startActivity(intent);
            }
        });

        ((MaterialButton) findViewById(R.id.btnEmail)).setOnClickListener(view -> {
            // An empty query sets the field's error, which the text listener clears once something
            // is typed.
            if (String.valueOf(((TextInputEditText) findViewById(R.id.etQuery)).getText()).length() > 0) {
                // The address is read straight from the "EMAIL" preference, with an empty string
                // if it is absent or null.
                String storedEmail = Prefs.getPreferences().getString("EMAIL", "");
                String email = storedEmail != null ? storedEmail : "";
                String query = String.valueOf(((TextInputEditText) findViewById(R.id.etQuery)).getText());

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setData(Uri.parse("mailto:"));

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Need Support");
                intent.putExtra(Intent.EXTRA_TEXT, query);

                // A failure to start the chooser is shown as an error toast; a null message is
                // shown as the text "null".
                try {
                    startActivity(Intent.createChooser(intent, "Choose Email Client..."));
                } catch (Exception ex) {
                    AppUtils.showToast(this, String.valueOf(ex.getMessage()), ToastType.ERROR);
                }
            } else
                ((TextInputLayout) findViewById(R.id.tilQuery)).setError("Please enter your query");
        });
    }
}
