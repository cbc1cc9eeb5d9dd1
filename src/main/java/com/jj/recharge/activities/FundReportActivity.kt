/*
 * Fetches the user's fund requests from the server, lists them, and opens a bottom sheet with one
 * request's details when a row is tapped. onCreate builds the sheet and the list, then starts the
 * request on an io thread with results observed on the main thread. reportsLoaded fills the shared
 * reports list, and openReport reads from that same list by the tapped row's index. The one bottom
 * sheet is reused for every tap.
 */
package com.jj.recharge.activities

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.core.content.ContextCompat
import com.jj.recharge.adapters.FundReportAdapter
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.AppUtils
import com.jj.recharge.utils.AppUtils.hideView
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.Prefs
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jj.recharge.models.BaseResponse
import com.jj.recharge.models.FundReport
import com.recharge.jj.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_fund_report.*
import kotlinx.android.synthetic.main.bottom_sheet_fund_report.view.*

class FundReportActivity : BaseActivity() {
    // The adapter gets this same list instance, so it is only changed in place and never
    // reassigned; otherwise the adapter and openReport would read different data.
    private val reports = ArrayList<FundReport>()
    private lateinit var reportAdapter: FundReportAdapter
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private lateinit var bottomSheetView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fund_report)
        setToolbarTitle(R.string.fund_report)
        AppUtils.applyTheme(this)

        // The sheet is inflated once here and refilled on each openReport call, so every field,
        // the status colour included, must be set on every call or a previous report's value would
        // stay visible.
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_fund_report, null)
        bottomSheetDialog.setContentView(bottomSheetView)

        reportAdapter = FundReportAdapter(reports) { openReport(it) }
        rvList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvList.adapter = reportAdapter

        // With no network no request is made, and the list stays empty.
        if (AppUtils.isNetworkAvailable(this, true)) {
            compositeDisposable.add(
                ApiClient.getService().getFundReport(
                    Prefs.getUserId(),
                    Prefs.getUserName(),
                    Prefs.getToken(),
                    Prefs.getDeviceId()
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { requestStart(it) }
                    .doFinally { requestFinish() }
                    .subscribe({ response -> reportsLoaded(response) }) { error ->
                        requestError(
                            error
                        )
                    })
        }
    }

    private fun openReport(view: View) {
        // The adapter keeps the item position in the clicked view's tag
        val report = reports[view.tag as Int]
        bottomSheetView.tvHeading.setTextColor(AppUtils.getThemeColor())
        bottomSheetView.tvRequestId.text = report.receiptID.toString()
        bottomSheetView.tvRequestTo.text = report.payer
        bottomSheetView.tvBank.text = report.bank
        bottomSheetView.tvAccount.text = report.acNo
        bottomSheetView.tvType.text = report.depositType
        bottomSheetView.tvRequestDate.text = report.requestDate
        bottomSheetView.tvActionDate.text = report.actionDate
        bottomSheetView.tvRemark.text = report.payerRemark
        bottomSheetView.tvStatus.text = report.status
        // Two decimals in the default locale, e.g. 1500.5 shows as "1500.50".
        bottomSheetView.tvAmount.text = String.format("%.2f", report.amount)

        // The match ignores case, so "APPROVED" also counts; any other text, including an unknown
        // status, falls to the blue pending branch.
        if (report.status.equals("Approved", true)) {
            bottomSheetView.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorLightGreen))
            bottomSheetView.tvHeading2.text = "Your request was approved"
        } else if (report.status.equals("Declined", true)) {
            bottomSheetView.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorRed))
            bottomSheetView.tvHeading2.text = "Your request was declined"
        } else {
            bottomSheetView.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorBlue))
            bottomSheetView.tvHeading2.text = "Your request is pending"
        }

        bottomSheetDialog.show()
    }

    // Runs from doOnSubscribe, so the loader appears before the request is sent.
    private fun requestStart(disposable: Disposable) {
        showLoader()
    }

    // Runs from doFinally, so the loader is hidden after success, after an error, and when the
    // subscription is disposed.
    private fun requestFinish() {
        hideLoader()
    }

    private fun requestError(throwable: Throwable) {
        AppUtils.handleError(throwable, this)
    }

    private fun reportsLoaded(response: BaseResponse) {
        // Only status 1 is treated as success. Any other value goes to handleAppOut.
        if (response.status == 1) {
            // The JSON array is turned back into a string and parsed with a TypeToken so that Gson
            // builds FundReport elements rather than generic maps.
            val list = Gson()
                .fromJson<ArrayList<FundReport>>(
                    response.dataList.asJsonArray.toString(),
                    object : TypeToken<ArrayList<FundReport>>() {
                    }.type
                )
            // Clearing before adding replaces the old rows, so a second load does not duplicate
            // entries.
            reports.clear()
            reports.addAll(list)
            reportAdapter.notifyDataSetChanged()

            // Show the empty-state image only when there is nothing to list
            if (reports.size > 0) ivNoData.hideView() else ivNoData.showView()
        } else AppUtils.handleAppOut(this, response.isAppOut)
    }
}
