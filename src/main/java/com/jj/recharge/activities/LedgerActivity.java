/*
 * Shows the user's account ledger for a chosen date range, with All, Debit and Credit tabs that
 * filter the same downloaded data. onCreate sets the range to today, wires the tabs and the date
 * picker, and starts the first fetch. Accepting a new date range fetches again. fetchLedgers
 * stores the server rows in ledgerList and splits them into debitLedger and creditLedger.
 * refreshList copies whichever list selectedTab selects into filteredList, which is the list the
 * adapter displays. Switching tabs only restyles and refilters the rows already held and makes no
 * network call.
 */
package com.jj.recharge.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jj.recharge.adapters.LedgerAdapter;
import com.jj.recharge.network.ApiClient;
import com.jj.recharge.utils.AppUtils;
import com.jj.recharge.utils.Prefs;
import com.jj.recharge.models.Ledger;
import com.recharge.jj.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class LedgerActivity extends BaseActivity {
    public LedgerAdapter ledgerAdapter;
    /**
     * Every row from the last successful fetch, in server order; it is emptied when the server
     * reports a failed status.
     */
    public ArrayList<Ledger> ledgerList = new ArrayList<>();
    /**
     * Rows whose credit is exactly 0.0, rebuilt on each successful fetch.
     */
    public ArrayList<Ledger> debitLedger = new ArrayList<>();
    /**
     * Rows whose debit is exactly 0.0, rebuilt on each successful fetch.
     */
    public ArrayList<Ledger> creditLedger = new ArrayList<>();
    /**
     * The list handed to the adapter's constructor; it is only cleared and refilled in place,
     * never reassigned.
     */
    public ArrayList<Ledger> filteredList = new ArrayList<>();
    /**
     * Range sent to the ledger request, both in dd/MM/yyyy form; they start as today and change
     * only when a picked range is accepted.
     */
    public String fromDate = "", toDate = "";
    public int selectedTab = 1; // 1:All  2.Debit   3.Credit

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledger);
        setToolbarTitle(R.string.ledger);

        AppUtils.applyTheme(this);
        TextView tvDate = findViewById(R.id.tvDate);
        TextView tvDateRange = findViewById(R.id.tvDateRange);
        tvDate.setBackgroundColor(AppUtils.getThemeColor());
        // The same moment in two formats: the dd MMM yyyy one is only for the range label, the
        // dd/MM/yyyy one is what the request sends.
        String date = new SimpleDateFormat("dd MMM yyyy").format(Calendar.getInstance().getTime());
        String curDate = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());

        fromDate = curDate;
        toDate = curDate;
        tvDateRange.setText(date + " - " + date);
        tvDate.setOnClickListener(v -> showDatePicker());
        findViewById(R.id.tvAll).setOnClickListener(v -> {
            selectedTab = 1;
            updateTabStyles();
        });
        findViewById(R.id.tvDebit).setOnClickListener(v -> {
            selectedTab = 2;
            updateTabStyles();
        });
        findViewById(R.id.tvCredit).setOnClickListener(v -> {
            selectedTab = 3;
            updateTabStyles();
        });

        // Setup Adapter for RecyclerView to show Ledger List
        ledgerAdapter = new LedgerAdapter(filteredList, view -> {
        });

        // Set up RecyclerView
        RecyclerView rvList = findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rvList.setAdapter(ledgerAdapter);
        // Must run after the adapter is created, because updateTabStyles ends in refreshList,
        // which calls notifyDataSetChanged on ledgerAdapter and would hit a null field otherwise.
        updateTabStyles();
        fetchLedgers();
    }

    /**
     * Highlights the chosen tab in the theme colors and resets the other two to white with black
     * text, then refilters. A selectedTab outside 1 to 3 leaves the styles as they are but still
     * refreshes, and refreshList then shows the credit list.
     */
    public final void updateTabStyles() {
        TextView tvAll = findViewById(R.id.tvAll);
        TextView tvDebit = findViewById(R.id.tvDebit);
        TextView tvCredit = findViewById(R.id.tvCredit);
        if (selectedTab == 1) {
            tvAll.setBackgroundColor(AppUtils.getThemeColor());
            tvAll.setTextColor(AppUtils.getThemeTextColor());
            tvDebit.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
            tvDebit.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
            tvCredit.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
            tvCredit.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
        } else if (selectedTab == 2) {
            tvAll.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
            tvAll.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
            tvDebit.setBackgroundColor(AppUtils.getThemeColor());
            tvDebit.setTextColor(AppUtils.getThemeTextColor());
            tvCredit.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
            tvCredit.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
        } else if (selectedTab == 3) {
            tvAll.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
            tvAll.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
            tvDebit.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
            tvDebit.setTextColor(ContextCompat.getColor(this, R.color.colorBlack));
            tvCredit.setBackgroundColor(AppUtils.getThemeColor());
            tvCredit.setTextColor(AppUtils.getThemeTextColor());
        }
        refreshList();
    }

    private void showDatePicker() {
        // The range picker opens at today, in the default input mode and theme
        final MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker().build();

        picker.show(getSupportFragmentManager(), picker.toString());
        // The range is accepted only when its end is before the current moment; otherwise an alert
        // is shown and the previous range and rows stay.
        picker.addOnPositiveButtonClickListener(dates -> {
            long now = Calendar.getInstance().getTimeInMillis();
            // A missing bound becomes 0, the epoch start, before it is formatted.
            long startMillis = dates.first == null ? 0L : dates.first;
            long endMillis = dates.second == null ? 0L : dates.second;
            if (endMillis < now) {
                TextView tvDateRange = findViewById(R.id.tvDateRange);
                tvDateRange.setText(AppUtils.formatDate(startMillis, "dd MMM yyyy") + " - " + AppUtils.formatDate(endMillis, "dd MMM yyyy"));
                fromDate = AppUtils.formatDate(startMillis, "dd/MM/yyyy");
                toDate = AppUtils.formatDate(endMillis, "dd/MM/yyyy");
                // The tab selection is kept, so the new rows are filtered by the same tab.
                fetchLedgers();
            } else {
                AppUtils.showAlert(this, "You can not select a future date", NoOpAction.INSTANCE);
            }
        });
    }

    public final void fetchLedgers() {
        // With no network nothing is requested and the current lists stay. The loader appears on
        // subscribe, and doFinally hides it after either success or error.
        if (AppUtils.isNetworkAvailable(this, true)) {
            //noinspection Convert2MethodRef,AndroidLintCheckResult
            Disposable request = ApiClient.INSTANCE.getService()
                    .getLedger(fromDate, toDate, Prefs.getUserId(), Prefs.getRoleKey(), Prefs.getUserName(), Prefs.getToken())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(disposable -> showLoader())
                    .doFinally(this::hideLoader)
                    .subscribe(response -> {
                                if (response.getStatus() == 1) {
                                    // The data list is turned back into a JSON string and parsed
                                    // through a TypeToken, because a generic ArrayList of Ledger
                                    // can't be passed to Gson as a plain class.
                                    ArrayList<Ledger> ledgers = new Gson().fromJson(response.getDataList().getAsJsonArray().toString(),
                                            new TypeToken<ArrayList<Ledger>>() {
                                            }.getType());
                                    ledgerList.clear();
                                    ledgerList.addAll(ledgers);
                                    debitLedger.clear();
                                    // An entry with both amounts at 0.0 lands in both the debit
                                    // and credit lists; one with both nonzero appears only under
                                    // All.
                                    for (Ledger ledger : ledgers) {
                                        if (ledger.getCredit() == 0.0) {
                                            debitLedger.add(ledger);
                                        }
                                    }
                                    creditLedger.clear();
                                    for (Ledger ledger : ledgers) {
                                        if (ledger.getDebit() == 0.0) {
                                            creditLedger.add(ledger);
                                        }
                                    }
                                    filteredList.addAll(ledgers);
                                } else {
                                    // The response's app-out flag goes to AppUtils.handleAppOut,
                                    // and all cached rows are dropped.
                                    AppUtils.handleAppOut(this, response.isAppOut());
                                    ledgerList.clear();
                                    debitLedger.clear();
                                    creditLedger.clear();
                                }
                                // Runs for both outcomes, so a failed status leaves the list empty
                                // with the no-data image showing.
                                refreshList();
                            },
                            throwable -> AppUtils.handleError(throwable, this));

            // Registered with the activity's composite disposable so the subscription is tracked
            // with the others.
            getCompositeDisposable().add(request);
        }
    }

    public final void refreshList() {
        // Clearing first matters because the selected list is appended; without it every refresh
        // would add the rows again.
        filteredList.clear();
        filteredList.addAll(selectedTab == 1 ? ledgerList : (selectedTab == 2 ? debitLedger : creditLedger));
        ledgerAdapter.notifyDataSetChanged();

        // The no-data image is shown exactly when the selected list is empty.
        if (filteredList.size() > 0)
            AppUtils.hideView(findViewById(R.id.ivNoData));
        else
            AppUtils.showView(findViewById(R.id.ivNoData));
    }
}
