/*
 * Shows a filterable list of BBPS reports and a detail sheet for a single report. Typing a
 * consumer number in tilNumber, or picking a status from a bottom sheet, triggers fetchReports.
 * fetchReports calls getBbpsReports with the stored user credentials on an IO thread and passes
 * the result to onReportsResponse on the main thread. That method refills the shared reports list
 * behind ReportAdapter. onReportClicked reads the same list through the tapped row's tag to fill
 * the reused details sheet.
 */
package com.jj.recharge.activities

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jj.recharge.adapters.OptionAdapter
import com.jj.recharge.adapters.ReportAdapter
import com.jj.recharge.models.BBPSReport
import com.jj.recharge.models.BaseResponse
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.Prefs
import com.jj.recharge.utils.AppUtils.afterTextChanged
import com.jj.recharge.utils.AppUtils.applyTheme
import com.jj.recharge.utils.AppUtils.getThemeTextColor
import com.jj.recharge.utils.AppUtils.handleAppOut
import com.jj.recharge.utils.AppUtils.handleError
import com.jj.recharge.utils.AppUtils.hideView
import com.jj.recharge.utils.AppUtils.isNetworkAvailable
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.AppUtils.statusList
import com.jj.recharge.utils.AppUtils.tintInputLayout
import com.recharge.jj.R

import com.google.gson.JsonNull

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_b_b_p_s_report.*
import kotlinx.android.synthetic.main.bottom_sheet.view.*
import kotlinx.android.synthetic.main.bottom_sheet_b_b_p_s_report.view.*

class BBPSReportActivity : BaseActivity() {
    // Backing list given to ReportAdapter; it is cleared and refilled in place, so the adapter
    // keeps the same reference and row positions match indexes here.
    private val reports = ArrayList<BBPSReport>()
    // status and consumerNumber are the two filters sent to getBbpsReports; each UI path sets one
    // and resets the other to empty, so a request carries at most one non-empty filter.
    private var status = ""
    private var consumerNumber = ""
    private lateinit var statusAdapter: OptionAdapter
    private lateinit var reportAdapter: ReportAdapter
    // Created once in onCreate and reused for every tapped report; onReportClicked overwrites its
    // fields before each show.
    private lateinit var detailsSheet: BottomSheetDialog
    private lateinit var layoutDetails: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_b_b_p_s_report)
        setToolbarTitle(R.string.b_b_p_s_report)
        applyTheme(this)

        tintInputLayout(tilNumber, 0.2f)
        tintInputLayout(tilStatus, 0.2f)

        // The end icon runs a number search, clearing any chosen status first so the filters do
        // not combine; an empty field shows an error and nothing is fetched.
        tilNumber.setEndIconOnClickListener {
            consumerNumber = etNumber.text.toString()
            if (consumerNumber.isNotEmpty()) {
                etStatus.setText("")
                status = ""
                fetchReports()
            } else {
                tilNumber.error = "Enter Consumer Number"
            }
        }
        // Removes the error once text is entered; emptying the field again does not bring the
        // error back.
        etNumber.afterTextChanged {
            if (it.isNotEmpty()) {
                tilNumber.isErrorEnabled = false
            }
        }

        val statusSheet = BottomSheetDialog(this)
        val statusSheetView = layoutInflater.inflate(R.layout.bottom_sheet, null)
        statusSheet.setContentView(statusSheetView)

        // Only the first entry of statusList is offered in the sheet.
        val list = statusList.take(1).toMutableList()
        statusAdapter = OptionAdapter(list) {
            // The tapped view's tag is read as an index into list; picking a status clears the
            // number filter before fetching.
            status = list[it.tag as Int]
            etStatus.setText(status)
            etNumber.setText("")
            consumerNumber = ""
            fetchReports()
            statusSheet.dismiss()
        }
        statusSheetView.rvBottomSheet.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        statusSheetView.rvBottomSheet.adapter = statusAdapter

        // Not focusable, so a tap opens the status sheet instead of the keyboard.
        etStatus.isFocusable = false
        etStatus.isClickable = true
        etStatus.setOnClickListener { statusSheet.show() }
        tilStatus.setEndIconOnClickListener { statusSheet.show() }

        detailsSheet = BottomSheetDialog(this)
        layoutDetails = layoutInflater.inflate(R.layout.bottom_sheet_b_b_p_s_report, null)
        detailsSheet.setContentView(layoutDetails)

        reportAdapter = ReportAdapter(reports, this::onReportClicked)
        rvList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvList.adapter = reportAdapter
    }

    private fun onReportsResponse(response: BaseResponse) {
        // Only status 1 replaces the list: dataList is parsed as a JSON array, and the no-data
        // image shows when that array is empty.
        if (response.status == 1) {
            val list: ArrayList<BBPSReport> = Gson().fromJson(response.dataList.asJsonArray.toString(), object : TypeToken<ArrayList<BBPSReport?>?>() {}.type)
            reports.clear()
            reports.addAll(list)
            reportAdapter.notifyDataSetChanged()
            if (list.size > 0) {
                ivNoData.hideView()
            } else {
                ivNoData.showView()
            }
        } else {
            // On any other status, the displayed list is cleared only when dataList is JSON null;
            // otherwise the previous results stay on screen.
            handleAppOut(this, response.isAppOut)
            if (response.dataList is JsonNull) {
                reports.clear()
                reportAdapter.notifyDataSetChanged()
                ivNoData.showView()
            }
        }
    }

    private fun onReportError(e: Throwable) {
        handleError(e, this)
    }

    private fun fetchReports() {
        // Offline, nothing is requested and the current list is left unchanged.
        if (isNetworkAvailable(this, true)) {
            // The loader appears on subscribe and is hidden in doFinally, so it goes away after
            // both success and error; the disposable is added to compositeDisposable.
            val disposable = ApiClient.getService().getBbpsReports(status, consumerNumber, Prefs.getUserId(), Prefs.getToken(), Prefs.getDeviceId(), Prefs.getAppVersion())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { showLoader() }
                    .doFinally { hideLoader() }
                    .subscribe(this::onReportsResponse, this::onReportError)
            compositeDisposable.add(disposable)
        }
    }

    private fun onReportClicked(view: View) {
        // view.tag is read as the row's index into reports.
        val report = reports[view.tag as Int]
        layoutDetails.tvHeading.setTextColor(getThemeTextColor())
        layoutDetails.tvOrderId.text = report.orderID.toString()
        layoutDetails.tvNumber.text = report.consumerNumber
        layoutDetails.tvProvider.text = report.operatorName
        layoutDetails.tvTransactionId.text = report.transactionID
        layoutDetails.tvStatus.text = report.status
        layoutDetails.tvDateTime.text = report.date
        // Amounts are shown with two decimals, so 150.5 becomes 150.50.
        layoutDetails.tvBillAmount.text = String.format("%.2f", report.billAmount)
        layoutDetails.tvDebitAmount.text = String.format("%.2f", report.rDebit)
        // Status is compared ignoring case: Success gives green, Failure or Rollback (for example
        // ROLLBACK) gives red, and any other value gives blue with the processing message.
        when {
            report.status.equals("Success", true) -> {
                layoutDetails.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorLightGreen))
                layoutDetails.tvHeading2.text = "Your transaction was successful"
            }
            report.status.equals("Failure", true) || report.status.equals("Rollback", true) -> {
                layoutDetails.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorRed))
                layoutDetails.tvHeading2.text = "Your transaction was unsuccessful"
            }
            else -> {
                layoutDetails.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorBlue))
                layoutDetails.tvHeading2.text = "Your transaction is under processing"
            }
        }
        detailsSheet.show()
    }
}
