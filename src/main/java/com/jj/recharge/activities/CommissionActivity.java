/*
 * Shows the user's commission slabs as three collapsible lists (prepaid, postpaid, DTH) that share
 * one themed tint and one fetch. onCreate builds each list's adapter over an initially empty list,
 * wires each header row to rotate its arrow and show or hide its list, and then, if the network is
 * available, requests all commissions with the stored credentials. A successful response is split
 * by operator type into the three lists, which are filled in place before the adapters are
 * notified.
 */
package com.jj.recharge.activities;

import android.animation.LayoutTransition;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jj.recharge.models.Commission;
import com.jj.recharge.adapters.ItemAdapter;
import com.jj.recharge.network.ApiClient;
import com.jj.recharge.utils.AppUtils;
import com.jj.recharge.utils.Prefs;
import com.recharge.jj.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Activity whose three list fields and three adapters pair up by operator type; each list is only
 * changed inside the response handler in onCreate.
 */
public final class CommissionActivity extends BaseActivity {

    /**
     * Backing lists passed to the adapters below; they start empty and stay empty until a
     * successful response arrives.
     */
    public ArrayList<Commission> prepaidList = new ArrayList<>();
    public ArrayList<Commission> postpaidList = new ArrayList<>();
    public ArrayList<Commission> dthList = new ArrayList<>();

    /**
     * Adapters are assigned in onCreate before the request is made, so they are non-null by the
     * time the response handler notifies them.
     */
    public ItemAdapter prepaidAdapter;
    public ItemAdapter postpaidAdapter;
    public ItemAdapter dthAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_commission);

        ((ConstraintLayout) findViewById(R.id.root)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        setToolbarTitle(R.string.commission_slab);

        AppUtils.applyTheme(this);

        // One tint for all three header icons, 20 percent darker than the theme color.
        ColorStateList tint = ColorStateList.valueOf(AppUtils.darkenColor(AppUtils.getThemeColor(), 0.2f));

        ((AppCompatImageView) findViewById(R.id.ivPrepaid)).setImageTintList(tint);
        ((AppCompatImageView) findViewById(R.id.ivPostpaid)).setImageTintList(tint);
        ((AppCompatImageView) findViewById(R.id.ivDTH)).setImageTintList(tint);

        // Rows need no click action here, so each adapter gets an empty listener.
        prepaidAdapter = new ItemAdapter(prepaidList, view -> {
        });
        ((RecyclerView) findViewById(R.id.rvPrepaid)).setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ((RecyclerView) findViewById(R.id.rvPrepaid)).setAdapter(prepaidAdapter);

        postpaidAdapter = new ItemAdapter(postpaidList, view -> {
        });
        ((RecyclerView) findViewById(R.id.rvPostpaid)).setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ((RecyclerView) findViewById(R.id.rvPostpaid)).setAdapter(postpaidAdapter);

        dthAdapter = new ItemAdapter(dthList, view -> {
        });
        ((RecyclerView) findViewById(R.id.rvDTH)).setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ((RecyclerView) findViewById(R.id.rvDTH)).setAdapter(dthAdapter);

        ((LinearLayout) findViewById(R.id.llPrepaid)).setOnClickListener(v -> {
            ((AppCompatImageView) findViewById(R.id.ivTPrepaid)).animate()
                    .rotation(((AppCompatImageView) findViewById(R.id.ivTPrepaid)).getRotation() == 0f ? 180f : 0f)
                    .start();

            // The arrow turns to 180 when it rests at 0 and back to 0 otherwise, so a tap
            // mid-animation (rotation at, say, 90) sends it back to 0, while the list's visibility
            // flips on its own check of the current state.
            if (((RecyclerView) findViewById(R.id.rvPrepaid)).getVisibility() != View.VISIBLE)
                AppUtils.showView(findViewById(R.id.rvPrepaid));
            else
                AppUtils.hideView(findViewById(R.id.rvPrepaid));
        });

        ((LinearLayout) findViewById(R.id.llPostpaid)).setOnClickListener(v -> {
            ((AppCompatImageView) findViewById(R.id.ivTPostpaid)).animate()
                    .rotation(((AppCompatImageView) findViewById(R.id.ivTPostpaid)).getRotation() == 0f ? 180f : 0f)
                    .start();

            // Same toggle as the prepaid header, applied to the postpaid arrow and list.
            if (((RecyclerView) findViewById(R.id.rvPostpaid)).getVisibility() != View.VISIBLE)
                AppUtils.showView(findViewById(R.id.rvPostpaid));
            else
                AppUtils.hideView(findViewById(R.id.rvPostpaid));
        });

        ((LinearLayout) findViewById(R.id.llDTH)).setOnClickListener(v -> {
            ((AppCompatImageView) findViewById(R.id.ivTDTH)).animate()
                    .rotation(((AppCompatImageView) findViewById(R.id.ivTDTH)).getRotation() == 0f ? 180f : 0f)
                    .start();

            // Same toggle again, for the DTH arrow and list.
            if (((RecyclerView) findViewById(R.id.rvDTH)).getVisibility() != View.VISIBLE)
                AppUtils.showView(findViewById(R.id.rvDTH));
            else
                AppUtils.hideView(findViewById(R.id.rvDTH));
        });

        // Without a connection no request is made and all three lists stay empty.
        if (AppUtils.isNetworkAvailable(this, true)) {
            // The call runs on the io scheduler and is observed on the main thread, so the lists
            // and adapters are touched only on the UI thread; the loader shows on subscribe and
            // hides on success or error alike, and the subscription is held in the activity's
            // composite disposable.
            getCompositeDisposable().add(ApiClient.INSTANCE.getService()
                    .getCommissions(
                            Prefs.getUserName(), Prefs.getPassword(), Prefs.getDeviceId(), Prefs.getToken()
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showLoader())
                    .doFinally(this::hideLoader)
                    .subscribe(
                            response -> {
                                // Any status other than 1 goes to handleAppOut and leaves the
                                // lists with their previous contents.
                                if (response.getStatus() == 1) {
                                    // A TypeToken keeps the element type for Gson at runtime so
                                    // the JSON array becomes a list of Commission rather than raw
                                    // maps.
                                    ArrayList<Commission> commissions = new Gson().fromJson(
                                            response.getDataList().getAsJsonArray().toString(),
                                            new TypeToken<ArrayList<Commission>>() {

                                            }.getType());

                                    // Each list is cleared and refilled in place rather than
                                    // reassigned, so the list objects given to the adapters in
                                    // onCreate keep holding the current data.
                                    prepaidList.clear();
                                    ArrayList<Commission> prepaid = new ArrayList<>();
                                    for (Commission commission : commissions)
                                        if ("Prepaid".equals(commission.getOpType())) prepaid.add(commission);
                                    // Matching uses exact, case-sensitive equals, so an entry with
                                    // opType "prepaid" lands in no list; each list is built in a
                                    // full pass over the response.
                                    prepaidList.addAll(prepaid);

                                    postpaidList.clear();
                                    ArrayList<Commission> postpaid = new ArrayList<>();
                                    for (Commission commission : commissions)
                                        if ("Postpaid".equals(commission.getOpType())) postpaid.add(commission);
                                    postpaidList.addAll(postpaid);

                                    dthList.clear();
                                    ArrayList<Commission> dth = new ArrayList<>();
                                    for (Commission commission : commissions)
                                        if ("DTH".equals(commission.getOpType())) dth.add(commission);
                                    dthList.addAll(dth);

                                    // Notified only after all three lists are rebuilt, so every
                                    // adapter redraws from its final contents.
                                    prepaidAdapter.notifyDataSetChanged();
                                    postpaidAdapter.notifyDataSetChanged();
                                    dthAdapter.notifyDataSetChanged();
                                } else
                                    AppUtils.handleAppOut(this, response.isAppOut());
                            },
                            throwable -> AppUtils.handleError(throwable, this)
                    ));
        }
    }
}
