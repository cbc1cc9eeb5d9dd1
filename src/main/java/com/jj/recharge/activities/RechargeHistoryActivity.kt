/*
 * Shows the user's recharge history from the server, filtered by a status picked in a bottom sheet
 * and by a number or order id typed in a field. onCreate builds the status sheet, a reusable
 * details sheet and the list, then calls loadHistory. loadHistory sends selectedStatus and
 * searchNumber with the stored credentials and refills historyList in place. Tapping a row fills
 * the details sheet. For a successful transaction, that sheet offers a complaint request whose
 * server message is shown inside it. Every request runs on the io scheduler, is delivered on the
 * main thread and is added to compositeDisposable.
 */
package com.jj.recharge.activities

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jj.recharge.adapters.HistoryAdapter
import com.jj.recharge.adapters.OptionAdapter
import com.jj.recharge.models.BaseResponse
import com.jj.recharge.models.RechargeHistory
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.Prefs
import com.jj.recharge.utils.AppUtils.afterTextChanged
import com.jj.recharge.utils.AppUtils.applyTheme
import com.jj.recharge.utils.AppUtils.getThemeTextColor
import com.jj.recharge.utils.AppUtils.handleAppOut
import com.jj.recharge.utils.AppUtils.hideView
import com.jj.recharge.utils.AppUtils.isNetworkAvailable
import com.jj.recharge.utils.AppUtils.showAlert
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.AppUtils.statusList
import com.jj.recharge.utils.AppUtils.tintInputLayout
import com.recharge.jj.R
import com.google.gson.JsonNull
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_recharge_history.*
import kotlinx.android.synthetic.main.bottom_sheet.view.*
import kotlinx.android.synthetic.main.bottom_sheet_recharge_history.view.*

class RechargeHistoryActivity : BaseActivity() {

    private lateinit var historyAdapter: HistoryAdapter
    private lateinit var statusAdapter: OptionAdapter
    private lateinit var detailsSheet: BottomSheetDialog
    private lateinit var layoutDetails: View

    // Search term sent with every history request; empty unless the intent extra or the search
    // icon sets it.
    private var searchNumber = ""
    // The same list instance is handed to HistoryAdapter, so it is changed in place with clear and
    // addAll rather than reassigned, and row tags index into it.
    private var historyList = ArrayList<RechargeHistory>()
    // Empty until a status is chosen; sent as the status filter on each load.
    private var selectedStatus = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge_history)
        // A "Number" extra makes the first load already filtered by that value.
        searchNumber = this.intent?.getStringExtra("Number") ?: ""

        setToolbarTitle(R.string.recharge_history)
        applyTheme(this)

        tintInputLayout(tilNumber, 0.2f)
        tintInputLayout(tilStatus, 0.2f)

        tilNumber.setEndIconOnClickListener(this::onSearchIconClick)
        // Clears the error that onSearchIconClick sets for an empty field once the user types
        // something.
        etNumber.afterTextChanged {
            if (it.isNotEmpty())
                tilNumber.isErrorEnabled = false
        }

        val statusSheet = BottomSheetDialog(this)
        val statusSheetView = this.layoutInflater.inflate(R.layout.bottom_sheet, null)
        statusSheet.setContentView(statusSheetView)

        // The clicked row's view is passed on; onStatusItemClick reads its position from the view
        // tag.
        statusAdapter = OptionAdapter(statusList) { onStatusItemClick(it, statusSheet) }
        statusSheetView.rvBottomSheet.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        statusSheetView.rvBottomSheet.adapter = statusAdapter

        // Not focusable, so a tap opens the status sheet instead of the keyboard.
        etStatus.isFocusable = false
        etStatus.isClickable = true
        etStatus.setOnClickListener { showStatusSheet(statusSheet, it) }
        tilStatus.setEndIconOnClickListener { showStatusSheetFromIcon(statusSheet, it) }

        // Inflated once and reused for every row; showHistoryDetails overwrites each field before
        // showing it.
        detailsSheet = BottomSheetDialog(this)
        layoutDetails = this.layoutInflater.inflate(R.layout.bottom_sheet_recharge_history, null)
        detailsSheet.setContentView(layoutDetails)

        historyAdapter = HistoryAdapter(historyList, this::onHistoryClick)

        rvList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvList.adapter = historyAdapter

        // The first load uses the intent's number and an empty status.
        loadHistory()
    }

    private fun onStatusItemClick(view: View, statusSheet: BottomSheetDialog) {
        // The tag must be an Int index into statusList; any other tag type throws
        // ClassCastException.
        selectedStatus = statusList[view.tag as Int]

        etStatus.setText(selectedStatus)
        // Reloads with the new status and the current searchNumber.
        loadHistory()
        statusSheet.dismiss()
    }

    private fun onHistoryClick(view: View) {
        // The tag is the row position in historyList.
        val position = view.tag as Int
        val item = historyList[position]
        showHistoryDetails(item)
    }

    private fun showHistoryDetails(history: RechargeHistory) {
        layoutDetails.tvHeading.setTextColor(getThemeTextColor())
        layoutDetails.tvOrderId.text = history.orderID.toString()
        layoutDetails.tvNumber.text = history.mobileNo
        layoutDetails.tvProvider.text = history.provider
        layoutDetails.tvType.text = history.type
        layoutDetails.tvVia.text = history.via
        // A null rollbackDate is shown as "N/A".
        layoutDetails.tvRefundOn.text = history.rollbackDate ?: "N/A"
        layoutDetails.tvTransactionId.text = history.transID
        layoutDetails.tvStatus.text = history.status
        layoutDetails.tvDateTime.text = history.date
        // Two decimals in the default locale, for example 49.5 becomes "49.50".
        layoutDetails.tvAmount.text = String.format("%.2f", history.amount)
        // Clears a complaint message left over from a previously opened item.
        layoutDetails.tvMsg.text = ""

        // The status is compared ignoring case. Only Success shows the complaint button. Failure
        // or Rollback shows red, and any other value, for example "Pending", shows blue as
        // processing.
        if (history.status.equals("Success", true)) {
            layoutDetails.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorLightGreen))
            layoutDetails.tvHeading2.text = "Your transaction was successful"
            layoutDetails.btnComplain.showView()
        } else if (history.status.equals("Failure", true)
            || history.status.equals("Rollback", true)
        ) {
            layoutDetails.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorRed))
            layoutDetails.tvHeading2.text = "Your transaction was unsuccessful"
            layoutDetails.btnComplain.hideView()
        } else {
            layoutDetails.tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorBlue))
            layoutDetails.tvHeading2.text = "Your transaction is under processing"
            layoutDetails.btnComplain.hideView()
        }

        // The listener is replaced on every call, so it always carries the order id of the item
        // now shown.
        layoutDetails.btnComplain.setOnClickListener {
            onComplainClick(it, history.orderID)
        }

        detailsSheet.show()
    }

    private fun onComplainClick(view: View, orderID: Int) {
        // With no network, isNetworkAvailable returns false and no request is made; the button
        // stays visible.
        if (!isNetworkAvailable(this, true))
            return

        // The button stays hidden while the request runs, so a second complaint can't be sent.
        layoutDetails.btnComplain.hideView()
        layoutDetails.progressBar.showView()

        val requestObservable = ApiClient.getService().complainRecharge(
            orderID, Prefs.getToken(), Prefs.getUserId(), Prefs.getDeviceId(), Prefs.getLanguageCode()
        )

        requestObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onComplainResponse, this::onComplainError)
            .also { compositeDisposable.add(it) }
    }

    private fun onComplainResponse(response: BaseResponse?) {
        hideLoader()

        if (response == null)
            return

        layoutDetails.progressBar.hideView()

        // A non-zero status brings the button back so the user can retry; status 0 keeps it
        // hidden.
        if (response.status != 0)
            layoutDetails.btnComplain.showView()

        layoutDetails.tvMsg.text = response.msg
        layoutDetails.tvMsg.showView()
    }

    // Restores the button so the complaint can be sent again.
    private fun onComplainError(error: Throwable) {
        layoutDetails.progressBar.hideView()
        layoutDetails.btnComplain.showView()
        showError(error)
    }

    private fun onSearchIconClick(view: View) {
        // searchNumber is overwritten before the check, so an empty field also clears the filter
        // for later status loads.
        searchNumber = etNumber.text.toString()

        if (searchNumber.isNotEmpty())
            loadHistory()
        else
            tilNumber.error = "Enter Mobile Number or Order Id"
    }

    private fun showStatusSheet(statusSheet: BottomSheetDialog, view: View) {
        statusSheet.show()
    }

    private fun showStatusSheetFromIcon(statusSheet: BottomSheetDialog, view: View) {
        statusSheet.show()
    }

    // Returns without a request when there is no network. Otherwise it sends the current status
    // filter and search term.
    fun loadHistory() {
        if (!isNetworkAvailable(this, true))
            return

        val requestObservable = ApiClient.getService().rechargeHistory(
            selectedStatus, searchNumber, Prefs.getToken(), Prefs.getUserId(), Prefs.getDeviceId(), Prefs.getLanguageCode()
        )

        // The subscription is added to compositeDisposable so it is tracked with the activity's other
        // requests.
        requestObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(this::onHistoryRequestStart)
            .doFinally(this::onHistoryRequestEnd)
            .subscribe(this::onHistoryResponse, this::onHistoryError)
            .also { compositeDisposable.add(it) }
    }

    // The loader is shown on subscribe, and doFinally hides it on success, error or disposal.
    private fun onHistoryRequestStart(disposable: Disposable) {
        showLoader()
    }

    private fun onHistoryRequestEnd() {
        hideLoader()
    }

    private fun onHistoryError(error: Throwable) {
        showError(error)
    }

    // Status 1 parses dataList as a RechargeHistory array and replaces the list contents. Any
    // other status calls handleAppOut and empties the list only when dataList is JsonNull;
    // otherwise the previous rows stay. Any parsing exception goes to showError.
    private fun onHistoryResponse(response: BaseResponse) {
        try {
            if (response.status == 1) {
                val type = object : TypeToken<ArrayList<RechargeHistory>>() {}.type
                val data = Gson().fromJson<ArrayList<RechargeHistory>>(
                    response.dataList.asJsonArray.toString(), type
                )

                historyList.clear()
                historyList.addAll(data)
                historyAdapter.notifyDataSetChanged()

                // ivNoData shows only for an empty result.
                if (data.size > 0)
                    ivNoData.hideView()
                else
                    ivNoData.showView()
            } else {
                handleAppOut(this, response.isAppOut)

                // A null dataList throws here, and the catch below reports it through showError.
                if (response.dataList!! is JsonNull) {
                    historyList.clear()
                    historyAdapter.notifyDataSetChanged()
                    ivNoData.showView()
                }
            }

            hideLoader()
        } catch (error: Throwable) {
            showError(error)
        }
    }

    // Prints the stack trace and shows the same connection alert for every kind of error, with an
    // empty callback.
    fun showError(error: Throwable) {
        error.printStackTrace()
        hideLoader()

        showAlert(this, "Error in connection", {})
    }
}
