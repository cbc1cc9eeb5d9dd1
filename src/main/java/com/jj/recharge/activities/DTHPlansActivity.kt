/*
 * Lists DTH plans for the operator passed in the launching Intent under "Operator" and returns the
 * chosen plan's amount to the caller. onCreate builds a pack-type bottom sheet from packList and
 * loads plans for the default pack straight away. Each pack choice reloads through fetchPlans,
 * whose response refills the plans list behind PlanAdapter. Tapping a plan sets RESULT_OK with an
 * "Amount" extra and finishes, so the screen is meant to be started for a result.
 */
package com.jj.recharge.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jj.recharge.adapters.OptionAdapter
import com.jj.recharge.adapters.PlanAdapter
import com.jj.recharge.models.BaseResponse
import com.jj.recharge.models.Plan
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.Prefs
import com.jj.recharge.utils.AppUtils.applyTheme
import com.jj.recharge.utils.AppUtils.handleAppOut
import com.jj.recharge.utils.AppUtils.handleError
import com.jj.recharge.utils.AppUtils.hideView
import com.jj.recharge.utils.AppUtils.isNetworkAvailable
import com.jj.recharge.utils.AppUtils.packList
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.AppUtils.tintInputLayout
import com.recharge.jj.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_dth_plans.*
import kotlinx.android.synthetic.main.bottom_sheet.view.*

class DTHPlansActivity : BaseActivity() {
    // Filled in place, so PlanAdapter and onPlanSelected share one list and the same row
    // positions.
    private val plans = ArrayList<Plan>()
    private var operator = ""
    // Pack requested on first load; replaced by the value chosen in the sheet.
    private var packType = "Monthly Pack"
    private lateinit var packAdapter: OptionAdapter
    private lateinit var plansAdapter: PlanAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dth_plans)
        // A missing extra leaves operator empty, and that empty value is still sent to
        // getDthPlans.
        operator = intent?.getStringExtra("Operator") ?: ""
        setToolbarTitle(R.string.dth_plans)
        applyTheme(this)

        tintInputLayout(tilPack, 0.2f)

        etPack.isFocusable = false
        etPack.isClickable = true
        val packSheet = BottomSheetDialog(this)
        val packSheetView = layoutInflater.inflate(R.layout.bottom_sheet, null)
        packSheet.setContentView(packSheetView)
        packAdapter = OptionAdapter(packList) {
            // The row tag is read as an index into packList; each choice triggers a new fetch for
            // that pack.
            packType = packList[it.tag as Int]
            etPack.setText(packType)
            fetchPlans()
            packSheet.dismiss()
        }
        packSheetView.rvBottomSheet.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        packSheetView.rvBottomSheet.adapter = packAdapter
        etPack.setOnClickListener { packSheet.show() }
        tilPack.setEndIconOnClickListener { packSheet.show() }

        plansAdapter = PlanAdapter(plans, this::onPlanSelected)
        rvList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvList.adapter = plansAdapter

        // Passing false turns off autocomplete filtering, so setting the default text does not pop
        // up a suggestion list.
        etPack.setText(packType, false)
        fetchPlans()
    }

    private fun onPlansResponse(response: BaseResponse) {
        // The response status is not checked here: handleAppOut runs first, then dataList is
        // always parsed as a plan array.
        handleAppOut(this, response.isAppOut)
        val list: ArrayList<Plan> = Gson().fromJson(response.dataList.asJsonArray.toString(), object : TypeToken<ArrayList<Plan?>?>() {}.type)
        plans.clear()
        plans.addAll(list)
        plansAdapter.notifyDataSetChanged()
        if (plans.size > 0) {
            ivNoData.hideView()
        } else {
            ivNoData.showView()
        }
    }

    private fun onPlansError(e: Throwable) {
        handleError(e, this)
    }

    private fun fetchPlans() {
        // Offline, nothing is requested and the old list stays; otherwise the loader is shown on
        // subscribe and hidden after success or error.
        if (isNetworkAvailable(this, true)) {
            val disposable = ApiClient.getService().getDthPlans(operator, packType, Prefs.getUserId(), Prefs.getToken(), Prefs.getDeviceId(), Prefs.getAppVersion())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { showLoader() }
                    .doFinally { hideLoader() }
                    .subscribe(this::onPlansResponse, this::onPlansError)
            compositeDisposable.add(disposable)
        }
    }

    private fun onPlanSelected(view: View) {
        // The row tag indexes plans; only the plan's amount is returned, under the "Amount" extra.
        val intent = Intent().putExtra("Amount", plans[view.tag as Int].amount)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
