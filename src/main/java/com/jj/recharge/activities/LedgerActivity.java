package com.jj.recharge.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.core.ViewIds;
import com.app.core.adapter.LedgerAdapter;
import com.app.core.network.ApiClient;
import com.app.core.util.AppUtils;
import com.app.core.util.Prefs;
import com.jj.recharge.models.Ledger;
import com.recharge.jj.R;

import f.f.a.b.v.a0;
import f.f.a.b.v.q;
import f.f.a.b.v.u;
import f.f.b.j_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class LedgerActivity extends BaseActivity {
    public LedgerAdapter ledgerAdapter;
    public ArrayList<Ledger> ledgerList = new ArrayList<>();
    public ArrayList<Ledger> debitLedger = new ArrayList<>();
    public ArrayList<Ledger> creditLedger = new ArrayList<>();
    public ArrayList<Ledger> filteredList = new ArrayList<>();
    public String fromDate = "", toDate = "";
    public int selectedTab = 1; // 1:All  2.Debit   3.Credit

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledger);
        setTitleRes(R.string.ledger);

        AppUtils.applyTheme(this);
        TextView tvDate = findViewById(ViewIds.tvDate);
        TextView tvDateRange = findViewById(ViewIds.tvDateRange);
        tvDate.setBackgroundColor(AppUtils.getThemeColor());
        String date = new SimpleDateFormat("dd MMM yyyy").format(Calendar.getInstance().getTime());
        String curDate = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());

        fromDate = curDate;
        toDate = curDate;
        tvDateRange.setText(date + " - " + date);
        tvDate.setOnClickListener(v -> showDatePicker());
        findViewById(ViewIds.tvAll).setOnClickListener(v -> {
            selectedTab = 1;
            updateTabStyles();
        });
        findViewById(ViewIds.tvDebit).setOnClickListener(v -> {
            selectedTab = 2;
            updateTabStyles();
        });
        findViewById(ViewIds.tvCredit).setOnClickListener(v -> {
            selectedTab = 3;
            updateTabStyles();
        });

        // Setup Adapter for RecyclerView to show Ledger List
        ledgerAdapter = new LedgerAdapter(filteredList, view -> {
        });

        // Set up RecyclerView
        RecyclerView rvList = findViewById(ViewIds.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(1, false));
        rvList.setAdapter(ledgerAdapter);
        updateTabStyles();
        fetchLedgers();
    }

    public final void updateTabStyles() {
        TextView tvAll = findViewById(ViewIds.tvAll);
        TextView tvDebit = findViewById(ViewIds.tvDebit);
        TextView tvCredit = findViewById(ViewIds.tvCredit);
        if (selectedTab == 1) {
            tvAll.setBackgroundColor(AppUtils.getThemeColor());
            tvAll.setTextColor(AppUtils.getThemeTextColor());
            tvDebit.setBackgroundColor(e.h.e.a.b(this, R.color.colorWhite));
            tvDebit.setTextColor(e.h.e.a.b(this, R.color.colorBlack));
            tvCredit.setBackgroundColor(e.h.e.a.b(this, R.color.colorWhite));
            tvCredit.setTextColor(e.h.e.a.b(this, R.color.colorBlack));
        } else if (selectedTab == 2) {
            tvAll.setBackgroundColor(e.h.e.a.b(this, R.color.colorWhite));
            tvAll.setTextColor(e.h.e.a.b(this, R.color.colorBlack));
            tvDebit.setBackgroundColor(AppUtils.getThemeColor());
            tvDebit.setTextColor(AppUtils.getThemeTextColor());
            tvCredit.setBackgroundColor(e.h.e.a.b(this, R.color.colorWhite));
            tvCredit.setTextColor(e.h.e.a.b(this, R.color.colorBlack));
        } else if (selectedTab == 3) {
            tvAll.setBackgroundColor(e.h.e.a.b(this, R.color.colorWhite));
            tvAll.setTextColor(e.h.e.a.b(this, R.color.colorBlack));
            tvDebit.setBackgroundColor(e.h.e.a.b(this, R.color.colorWhite));
            tvDebit.setTextColor(e.h.e.a.b(this, R.color.colorBlack));
            tvCredit.setBackgroundColor(AppUtils.getThemeColor());
            tvCredit.setTextColor(AppUtils.getThemeTextColor());
        }
        refreshList();
    }

    private void showDatePicker() {
        final a0 dateRangePicker = new a0();
        final f.f.a.b.v.a constraints = new f.f.a.b.v.a.b().a();
        int titleRes = dateRangePicker.b();
        // Open the calendar at the first selected day if it is in range, else at today or the start
        if (constraints.e == null) {
            long start = constraints.b.g;
            long end = constraints.c.g;
            long selected;
            u openAt;
            if (!dateRangePicker.M().isEmpty()
                    && (selected = dateRangePicker.M().iterator().next()) >= start
                    && selected <= end) {
                openAt = u.c(selected);
            } else {
                long today = q.Q0();
                openAt = u.c(start <= today && today <= end ? today : start);
            }
            constraints.e = openAt;
        }
        final q<e.h.k.b<Long, Long>> picker = new q<>();
        Bundle bundle = new Bundle();
        bundle.putInt("OVERRIDE_THEME_RES_ID", 0);
        bundle.putParcelable("DATE_SELECTOR_KEY", dateRangePicker);
        bundle.putParcelable("CALENDAR_CONSTRAINTS_KEY", constraints);
        bundle.putInt("TITLE_TEXT_RES_ID_KEY", titleRes);
        bundle.putCharSequence("TITLE_TEXT_KEY", null);
        bundle.putInt("INPUT_MODE_KEY", 0);
        picker.y0(bundle);

        picker.K0(p(), picker.toString());
        picker.n0.add(dates -> {
            long now = Calendar.getInstance().getTimeInMillis();
            long startMillis = dates.a_3 == null ? 0L : dates.a_3;
            long endMillis = dates.b == null ? 0L : dates.b;
            if (endMillis < now) {
                TextView tvDateRange = findViewById(ViewIds.tvDateRange);
                tvDateRange.setText(AppUtils.formatDate(startMillis, "dd MMM yyyy") + " - " + AppUtils.formatDate(endMillis, "dd MMM yyyy"));
                fromDate = AppUtils.formatDate(startMillis, "dd/MM/yyyy");
                toDate = AppUtils.formatDate(endMillis, "dd/MM/yyyy");
                fetchLedgers();
            } else {
                AppUtils.showDialog(this, "You can not select a future date", NoOpAction.INSTANCE, null, 4);
            }
        });
    }

    public final void fetchLedgers() {
        if (AppUtils.isOnline(this, true)) {
            //noinspection Convert2MethodRef,AndroidLintCheckResult
            g.a.j.b subscribe = ApiClient.INSTANCE.getService()
                    .getLedger(fromDate, toDate, Prefs.getUserId(), Prefs.getUserType(), Prefs.getLoginId(), Prefs.getToken())
                    .g(g.a.n.a.a_3).c(g.a.i.a.a.a()).a(disposable -> showLoading())
                    .b(this::hideLoading)
                    .d(response -> {
                                if (response.getStatus() == 1) {
                                    ArrayList<Ledger> bean = new j_2().e(response.getDataList().a().toString(),
                                            new f.f.b.g0.a<ArrayList<Ledger>>() {
                                            }.b);
                                    ledgerList.clear();
                                    ledgerList.addAll(bean);
                                    debitLedger.clear();
                                    for (Ledger ledger : bean) {
                                        if (ledger.getCredit() == 0.0) {
                                            debitLedger.add(ledger);
                                        }
                                    }
                                    creditLedger.clear();
                                    for (Ledger ledger : bean) {
                                        if (ledger.getDebit() == 0.0) {
                                            creditLedger.add(ledger);
                                        }
                                    }
                                    filteredList.addAll(bean);
                                } else {
                                    AppUtils.handleAppOut(this, response.isAppOut());
                                    ledgerList.clear();
                                    debitLedger.clear();
                                    creditLedger.clear();
                                }
                                refreshList();
                            },
                            throwable -> AppUtils.handleError(throwable, this));

            getDisposables().d(subscribe);
        }
    }

    public final void refreshList() {
        filteredList.clear();
        filteredList.addAll(selectedTab == 1 ? ledgerList : (selectedTab == 2 ? debitLedger : creditLedger));
        ledgerAdapter.a_3.b();

        if (filteredList.size() > 0)
            AppUtils.hide(findViewById(ViewIds.ivNoData));
        else
            AppUtils.show(findViewById(ViewIds.ivNoData));
    }
}
