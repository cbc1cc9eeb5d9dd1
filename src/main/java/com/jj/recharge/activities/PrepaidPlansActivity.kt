/*
 * Shows prepaid plans for the operator and number passed in the launching intent, and returns the
 * chosen plan's amount to the caller. In best-offer mode zone and type are preset and plans load
 * at once; otherwise the user picks each from one shared bottom sheet whose list switches between
 * two option adapters. A fetch starts only when both zone and type are non-empty, and each
 * response refills the same plans list the plan adapter was built on. Tapping a plan sets
 * RESULT_OK with an "Amount" extra and finishes.
 */
package com.jj.recharge.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.AutoCompleteTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jj.recharge.adapters.OptionAdapter
import com.jj.recharge.adapters.PlanAdapter
import com.jj.recharge.models.Plan
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.AppUtils
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.Prefs
import com.recharge.jj.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

class PrepaidPlansActivity : BaseActivity() {

    /**
     * An empty zone or type means not yet chosen; the pick handlers test for this before loading.
     */
    private var operator = ""
    private var number = ""
    private var bestOffer = false
    private var zone = ""
    private var type = ""
    private lateinit var plansAdapter: PlanAdapter
    private lateinit var zoneAdapter: OptionAdapter
    private lateinit var typeAdapter: OptionAdapter
    /**
     * The plan adapter keeps this same list instance, so loadPlans changes it in place rather than
     * replacing it.
     */
    private var plans = ArrayList<Plan>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_prepaid_plans)

        // Missing extras fall back to empty strings and false, so later code never sees null.
        operator = intent?.getStringExtra("Operator") ?: ""
        number = intent?.getStringExtra("Number") ?: ""
        bestOffer = intent?.getBooleanExtra("BestOffer", false) ?: false

        setToolbarTitle(R.string.prepaid_plans)

        AppUtils.applyTheme(this)

        if (bestOffer) {
            // Best offers use a fixed zone and type, so the plans are loaded right away
            findViewById<MaterialCardView>(R.id.card).showView()
            zone = AppUtils.zoneList[4]
            findViewById<AutoCompleteTextView>(R.id.etZone).setText(zone)
            type = AppUtils.typeList[9]
            findViewById<AutoCompleteTextView>(R.id.etType).setText(type)
            // The response is delivered on the main thread, which cannot run until onCreate
            // returns, so plansAdapter is set by the time the result handler uses it.
            loadPlans()
        } else {
            findViewById<TextInputLayout>(R.id.tilZone).alpha = 0.2f
            findViewById<TextInputLayout>(R.id.tilType).alpha = 0.2f
            // Without focus, a tap goes to the click listener below and opens the sheet rather
            // than focusing the field for typing.
            findViewById<AutoCompleteTextView>(R.id.etZone).isFocusable = false
            findViewById<AutoCompleteTextView>(R.id.etZone).isClickable = true

            // One dialog and one RecyclerView serve both pickers; the adapter is swapped in just
            // before each show, so the field tapped decides which list appears.
            val bottomSheetDialog = BottomSheetDialog(this)
            val bottomView = layoutInflater.inflate(R.layout.bottom_sheet, null)
            bottomSheetDialog.setContentView(bottomView)
            bottomView.findViewById<RecyclerView>(R.id.rvBottomSheet).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            zoneAdapter = OptionAdapter(AppUtils.zoneList) { view ->
                zone = AppUtils.zoneList[view.tag as Int]
                // The clicked view's tag indexes zoneList. If zone is picked first while type is
                // still empty, nothing loads; the later type pick then starts the fetch, and any
                // later change of either reloads.
                if (zone.isNotEmpty() && type.isNotEmpty()) {
                    loadPlans()
                }
                findViewById<AutoCompleteTextView>(R.id.etZone).setText(zone)
                bottomSheetDialog.dismiss()
            }
            findViewById<AutoCompleteTextView>(R.id.etZone).setOnClickListener { v ->
                val recyclerView = bottomView.findViewById<RecyclerView>(R.id.rvBottomSheet)
                recyclerView.adapter = zoneAdapter
                bottomSheetDialog.show()
            }
            findViewById<TextInputLayout>(R.id.tilZone).setEndIconOnClickListener { view ->
                val recyclerView = bottomView.findViewById<RecyclerView>(R.id.rvBottomSheet)
                recyclerView.adapter = zoneAdapter
                bottomSheetDialog.show()
            }

            findViewById<AutoCompleteTextView>(R.id.etType).isFocusable = false
            findViewById<AutoCompleteTextView>(R.id.etType).isClickable = true
            typeAdapter = OptionAdapter(AppUtils.typeList) { v ->
                type = AppUtils.typeList[v.tag as Int]
                if (zone.isNotEmpty() && type.isNotEmpty()) {
                    loadPlans()
                }
                findViewById<AutoCompleteTextView>(R.id.etType).setText(type)
                bottomSheetDialog.dismiss()
            }
            findViewById<AutoCompleteTextView>(R.id.etType).setOnClickListener { v ->
                val recyclerView = bottomView.findViewById<RecyclerView>(R.id.rvBottomSheet)
                recyclerView.adapter = typeAdapter
                bottomSheetDialog.show()
            }
            findViewById<TextInputLayout>(R.id.tilType).setEndIconOnClickListener { view ->
                val recyclerView = bottomView.findViewById<RecyclerView>(R.id.rvBottomSheet)
                recyclerView.adapter = typeAdapter
                bottomSheetDialog.show()
            }
        }

        plansAdapter = PlanAdapter(plans) { v ->
            val intent = Intent()
            // The tag is read as a position in plans, so it has to match the current contents of
            // that list.
            val index = v.tag as Int
            setResult(Activity.RESULT_OK, intent.putExtra("Amount", plans[index].amount))
            finish()
        }
        findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvList).adapter = plansAdapter
    }

    private fun loadPlans() {
        // With no network the call returns without starting a request, and the shown plans stay as
        // they were.
        if (!AppUtils.isNetworkAvailable(this, true)) {
            return
        }
        // Adding the subscription to compositeDisposable lets it be disposed together with the
        // base activity's other requests.
        compositeDisposable.add(ApiClient.getService()
                .getPlans(operator, zone, type, number, Prefs.getToken(), Prefs.getUserId(), Prefs.getDeviceId(), Prefs.getAppVersion())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoader() }
                .doFinally { hideLoader() }
                .subscribe({
                    // When handleAppOut returns false, the response is dropped and the list stays
                    // unchanged.
                    if (!AppUtils.handleAppOut(this, it.isAppOut)) {
                        return@subscribe
                    }
                    val list = Gson().fromJson<ArrayList<Plan>>(it.dataList.asJsonArray.toString(), object : TypeToken<ArrayList<Plan>>() {}.type)
                    // Clearing before addAll makes each response replace the earlier plans instead
                    // of appending to them.
                    plans.clear()
                    plans.addAll(list)
                    plansAdapter.notifyDataSetChanged()
                }, {
                    // Network and parsing failures are both passed to handleError, and the current
                    // list stays on screen.
                    AppUtils.handleError(it, this)
                }))
    }
}
