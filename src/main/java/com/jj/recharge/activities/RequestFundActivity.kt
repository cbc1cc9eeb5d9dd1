/*
 * Collects a fund request form and sends it through ApiClient, first loading bank options and then
 * the chosen bank's details. Choosing a Request To entry decides the path: index 0 shows the bank
 * dropdown, and any other index hides it and shows fields for entering a bank by hand. Both paths
 * call fetchBankOptions, which sends bankValue: an empty value loads the option list into
 * bankAccountList, and a set value loads one Bank whose name, branch and account number fill the
 * same fields that submitRequest sends. One bottom sheet serves all three pick lists by swapping
 * its adapter before each show. Every network call runs on the io scheduler, reports back on the
 * main thread and is added to compositeDisposable.
 */
package com.jj.recharge.activities

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.DatePicker
import com.applandeo.materialcalendarview.listeners.OnSelectDateListener
import com.applandeo.materialcalendarview.utils.CalendarProperties
import com.applandeo.materialcalendarview.utils.midnightCalendar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jj.recharge.adapters.OptionAdapter
import com.jj.recharge.adapters.RoleAdapter
import com.jj.recharge.models.Bank
import com.jj.recharge.models.BaseResponse
import com.jj.recharge.models.KeyValue
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.AppUtils.afterTextChanged
import com.jj.recharge.utils.AppUtils.alphaColor
import com.jj.recharge.utils.AppUtils.applyTheme
import com.jj.recharge.utils.AppUtils.formatDate
import com.jj.recharge.utils.AppUtils.getButtonTintList
import com.jj.recharge.utils.AppUtils.getRoles
import com.jj.recharge.utils.AppUtils.getThemeColor
import com.jj.recharge.utils.AppUtils.handleAppOut
import com.jj.recharge.utils.AppUtils.handleError
import com.jj.recharge.utils.AppUtils.hideKeyboard
import com.jj.recharge.utils.AppUtils.hideView
import com.jj.recharge.utils.AppUtils.isNetworkAvailable
import com.jj.recharge.utils.AppUtils.modeList
import com.jj.recharge.utils.AppUtils.setBrightness
import com.jj.recharge.utils.AppUtils.showAlert
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.AppUtils.tintInputLayout
import com.jj.recharge.utils.Prefs
import com.recharge.jj.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_request_fund.*
import kotlinx.android.synthetic.main.bottom_sheet.view.*
import kotlinx.android.synthetic.main.bottom_sheet_bank_details.view.*
import java.util.Calendar

class RequestFundActivity : BaseActivity() {

    /**
     * Three adapters are built once in onCreate and take turns on the shared bottom sheet's list.
     * A row click lands in the matching on...Selected method, which reads the row's position from
     * the view's tag.
     */
    private lateinit var payerAdapter: RoleAdapter

    private lateinit var modeAdapter: OptionAdapter

    private lateinit var bankAdapter: OptionAdapter

    /**
     * This sheet is separate from the pick-list sheet; it is inflated once in onCreate and
     * refilled from bank on every tap of ivInfo.
     */
    private lateinit var bankDetailsSheet: BottomSheetDialog

    private lateinit var bankDetailsView: View

    /**
     * These fields hold form values between the picker callbacks and submitRequest. All of them
     * start empty, and validation treats empty as not chosen or not entered. bankValue is also the
     * switch in fetchBankOptions between asking for the bank list and asking for one bank's
     * details.
     */
    private var requestToValue = ""
    private var bankValue = ""
    private var bankAccount = ""
    private var paymentMode = ""
    private var bankName = ""
    private var bankBranch = ""
    private var amount = ""
    private var depositDate = ""
    private var refNo = ""
    private var remark = ""

    /**
     * bankList keeps each option's text together with its value. bankAccountList holds only the
     * texts, in the same order, and is the list bankAdapter was built with, so it is refilled in
     * place rather than replaced.
     */
    private var bankList = arrayListOf<KeyValue>()
    private var bankAccountList = arrayListOf<String>()
    /**
     * Holds the bank from the last details response; showBankDetails reads it.
     */
    private lateinit var bank: Bank

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            R.layout.activity_request_fund
        )

        setToolbarTitle(
            R.string.request_fund
        )

        applyTheme(
            this
        )

        ivInfo.imageTintList = getButtonTintList()

        tintInputLayout(
            tilRequestTo,
            0.2f
        )

        tintInputLayout(
            tilPaymentMode,
            0.2f
        )

        tintInputLayout(
            tilBank,
            0.2f
        )

        tintInputLayout(
            tilBankName,
            0.2f
        )

        tintInputLayout(
            tilBankBranch,
            0.2f
        )

        tintInputLayout(
            tilPayerAccount,
            0.2f
        )

        tintInputLayout(
            tilAmount,
            0.2f
        )

        tintInputLayout(
            tilDate,
            0.2f
        )

        tintInputLayout(
            tilRefNo,
            0.2f
        )

        tintInputLayout(
            tilRemark,
            0.2f
        )

        btnPlaceOrder.backgroundTintList = getButtonTintList()

        // These four fields act as pickers: they are not focusable, so a tap raises no keyboard
        // and goes to the click listener that opens a list or the calendar.
        etRequestTo.isFocusable = false
        etRequestTo.isClickable = true

        etPaymentMode.isFocusable = false
        etPaymentMode.isClickable = true

        etBank.isFocusable = false
        etBank.isClickable = true

        etDate.isFocusable = false
        etDate.isClickable = true

        // One sheet and one inflated view are shared by the Request To, payment mode and bank
        // lists; whichever show method ran last decides which adapter is on it.
        val bottomSheet = BottomSheetDialog(
            this
        )

        val bottomSheetView = layoutInflater.inflate(
            R.layout.bottom_sheet,
            null
        )

        bottomSheet.setContentView(
            bottomSheetView
        )

        bottomSheetView.rvBottomSheet.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )

        payerAdapter = RoleAdapter(
            getRoles()
        ) { view ->
            this.onRoleSelected(
                view,
                bottomSheet
            )
        }

        etRequestTo.setOnClickListener {
            this.showRequestToList(
                bottomSheetView,
                bottomSheet
            )
        }

        // The end icon does the same as tapping the field, through a twin method; the same holds
        // for payment mode and bank below.
        tilRequestTo.setEndIconOnClickListener {
            this.showRequestToDropdown(
                bottomSheetView,
                bottomSheet
            )
        }

        modeAdapter = OptionAdapter(
            modeList
        ) { view ->
            this.onPaymentModeSelected(
                view,
                bottomSheet
            )
        }

        etPaymentMode.setOnClickListener {
            this.showPaymentModeList(
                bottomSheetView,
                bottomSheet
            )
        }

        tilPaymentMode.setEndIconOnClickListener {
            this.showPaymentModeDropdown(
                bottomSheetView,
                bottomSheet
            )
        }

        // bankAccountList is still empty here. It is filled only when a bank list response
        // arrives, so this list shows nothing until then.
        bankAdapter = OptionAdapter(
            bankAccountList
        ) { view ->
            this.onBankAccountSelected(
                view,
                bottomSheet
            )
        }

        etBank.setOnClickListener {
            this.showBankList(
                bottomSheetView,
                bottomSheet
            )
        }

        tilBank.setEndIconOnClickListener {
            this.showBankListDropdown(
                bottomSheetView,
                bottomSheet
            )
        }

        // Each text watcher only clears its field's error once there is text, so an error set by
        // submitRequest disappears while the user types; no watcher ever sets an error.
        etBankName.afterTextChanged { string ->
            if (string.isNotEmpty()) {
                tilBankName.isErrorEnabled = false
            }
        }

        etBankBranch.afterTextChanged { string ->
            if (string.isNotEmpty()) {
                tilBankBranch.isErrorEnabled = false
            }
        }

        etPayerAccount.afterTextChanged { string ->
            if (string.isNotEmpty()) {
                tilPayerAccount.isErrorEnabled = false
            }
        }

        // The error clears only under submitRequest's amount rule: "500" clears it, while "0",
        // "12.5" or a number above Int.MAX_VALUE leaves it, since toIntOrNull then gives null,
        // read as 0, or a value that is not positive.
        etAmount.afterTextChanged { string ->
            if (string.isNotEmpty() && (string.toIntOrNull() ?: 0) > 0) {
                tilAmount.isErrorEnabled = false
            }
        }

        etDate.setOnClickListener { view ->
            this.showDatePicker(
                view
            )
        }

        etRefNo.afterTextChanged { string ->
            if (string.isNotEmpty()) {
                tilRefNo.isErrorEnabled = false
            }
        }

        etRemark.afterTextChanged { string ->
            if (string.isNotEmpty()) {
                tilRemark.isErrorEnabled = false
            }
        }

        // Created once here and refilled on every tap of ivInfo.
        bankDetailsSheet = BottomSheetDialog(
            this
        )

        bankDetailsView = layoutInflater.inflate(
            R.layout.bottom_sheet_bank_details,
            null
        )

        bankDetailsSheet.setContentView(
            bankDetailsView
        )

        ivInfo.setOnClickListener { view ->
            this.showBankDetails(
                view
            )
        }

        btnPlaceOrder.setOnClickListener { view ->
            this.submitRequest(
                view
            )
        }
    }

    private fun onRoleSelected(
        view: View,
        bottomSheet: BottomSheetDialog
    ) {
        // The row's tag is read as its index into getRoles().
        val i = view.tag as Int

        // Index 0 works from the server's bank list and keeps bankValue. Any other index takes the
        // bank by hand, so the chosen bank is cleared and the info icon is hidden.
        if (i == 0) {
            tilBank.showView()
            llBankDetail.hideView()
        } else {
            tilBank.hideView()
            llBankDetail.showView()
            ivInfo.hideView()

            // Clearing bankValue makes the fetch at the end of this method ask for the bank list
            // again instead of one bank's details.
            bankValue = ""
            bankAccount = ""

            etBank.setText(
                bankAccount
            )
        }

        // This uses the same index as above, so getRoles() must return its roles in the same order
        // on every call.
        requestToValue = getRoles()[i].value

        etRequestTo.setText(
            getRoles()[i].name
        )

        tilRequestTo.isErrorEnabled = false

        bottomSheet.dismiss()

        // With bankValue still set (index 0 after a bank was picked), this loads that bank's
        // details again; with bankValue empty, it reloads the bank list.
        fetchBankOptions()
    }

    private fun showRequestToList(
        bottomSheetView: View,
        bottomSheet: BottomSheetDialog
    ) {
        val recyclerView = bottomSheetView.rvBottomSheet

        // The adapter is set on every show because the payment mode and bank lists use the same
        // view.
        recyclerView.adapter = payerAdapter

        bottomSheet.show()
    }

    private fun showRequestToDropdown(
        bottomSheetView: View,
        bottomSheet: BottomSheetDialog
    ) {
        val recyclerView = bottomSheetView.rvBottomSheet

        recyclerView.adapter = payerAdapter

        bottomSheet.show()
    }

    private fun onPaymentModeSelected(
        view: View,
        bottomSheet: BottomSheetDialog
    ) {
        val i = view.tag as Int

        // modeList is indexed by the row tag; the text shown in the field is also the value sent
        // as paymentMode.
        paymentMode = modeList[i]

        etPaymentMode.setText(
            paymentMode
        )

        tilPaymentMode.isErrorEnabled = false

        bottomSheet.dismiss()
    }

    private fun showPaymentModeList(
        bottomSheetView: View,
        bottomSheet: BottomSheetDialog
    ) {
        val recyclerView = bottomSheetView.rvBottomSheet

        recyclerView.adapter = modeAdapter

        bottomSheet.show()
    }

    private fun showPaymentModeDropdown(
        bottomSheetView: View,
        bottomSheet: BottomSheetDialog
    ) {
        val recyclerView = bottomSheetView.rvBottomSheet

        recyclerView.adapter = modeAdapter

        bottomSheet.show()
    }

    private fun onBankAccountSelected(
        view: View,
        bottomSheet: BottomSheetDialog
    ) {
        val i = view.tag as Int

        // bankAccount first holds the option text; a successful details response later replaces it
        // with the bank's account number.
        bankAccount = bankAccountList[i]

        etBank.setText(
            bankAccount
        )

        // The value is found by text, not by index. single throws when no option, or more than one
        // option, has this text, for example when two banks are listed under the same name.
        bankValue = bankList.single { keyValue ->
            keyValue.text == bankAccount
        }.value

        tilBank.isErrorEnabled = false

        bottomSheet.dismiss()

        // bankValue is now set, so this fetch asks for the chosen bank's details and, on success,
        // fills bank and shows ivInfo.
        fetchBankOptions()
    }

    private fun showBankList(
        bottomSheetView: View,
        bottomSheet: BottomSheetDialog
    ) {
        // The bank list belongs to a chosen Request To. Without one, this variant puts the error
        // on the Request To field, while the end-icon variant puts it on the bank field.
        if (requestToValue.isNotEmpty()) {
            val recyclerView = bottomSheetView.rvBottomSheet

            recyclerView.adapter = bankAdapter

            bottomSheet.show()
        } else {
            tilRequestTo.error = "Please select from options"
        }
    }

    private fun showBankListDropdown(
        bottomSheetView: View,
        bottomSheet: BottomSheetDialog
    ) {
        if (requestToValue.isNotEmpty()) {
            val recyclerView = bottomSheetView.rvBottomSheet

            recyclerView.adapter = bankAdapter

            bottomSheet.show()
        } else {
            tilBank.error = "Please select Request To from options"
        }
    }

    private fun showDatePicker(
        view: View
    ) {
        // The deposit date may lie up to 15 days back and not after today
        // (the library compares days at midnight with the bound, so the bound starts at midnight)
        val minimumDate = midnightCalendar

        minimumDate.add(
            Calendar.DAY_OF_YEAR,
            -15
        )

        val dateSelectedListener = object : OnSelectDateListener {
            // The library hands over a list even in one-day mode; it is copied to a mutable list
            // for onDateSelected, which reads only its first entry.
            override fun onSelect(calendar: List<Calendar>) = this@RequestFundActivity.onDateSelected(
                calendar.toMutableList()
            )
        }

        val properties = CalendarProperties(
            this
        )

        properties.calendarType = CalendarView.ONE_DAY_PICKER

        properties.onSelectDateListener = dateSelectedListener

        // The calendar opens on today, and with maximumDate also set to today, later days cannot
        // be picked.
        properties.calendar = Calendar.getInstance()

        properties.minimumDate = minimumDate

        properties.maximumDate = Calendar.getInstance()

        // The library reads a positive int as a colour resource, so the 20% theme colour is given
        // opaque, as it shows on white.
        properties.headerColor = setBrightness(
            getThemeColor(),
            0.8f
        )
        properties.abbreviationsBarColor = getThemeColor()
        properties.abbreviationsLabelsColor = ContextCompat.getColor(
            this,
            R.color.colorWhite
        )

        // The selected day uses the theme colour at 20% alpha, the same factor given to the input
        // layouts in onCreate.
        properties.selectionColor = alphaColor(
            getThemeColor(),
            0.2f
        )

        // The library's dialog shows the calendar with these properties and hands the picked day
        // to the listener. (Its dialog buttons take a colour resource, not the computed theme colour.)
        DatePicker(
            this,
            properties
        ).show()
    }

    private fun onDateSelected(
        selectedDays: MutableList<Calendar>
    ) {
        // Only the first day is used, since ONE_DAY_PICKER passes one. The pattern gives a
        // two-digit day and month and a four-digit year separated by slashes, and this string is
        // what is sent as depositDate.
        depositDate = formatDate(
            selectedDays[0].timeInMillis,
            "dd/MM/yyyy"
        )

        etDate.setText(
            depositDate
        )

        tilDate.isErrorEnabled = false
    }

    private fun showBankDetails(
        view: View
    ) {
        // The heading takes the button tint list, so it follows the theme colour like the buttons.
        bankDetailsView.tvHeading.setTextColor(
            getButtonTintList()
        )

        bankDetailsView.tvName.text = bank.bankName

        bankDetailsView.tvBranch.text = bank.branchAddress

        bankDetailsView.tvIFSC.text = bank.ifscCode

        bankDetailsView.tvAccount.text = bank.accountNo

        bankDetailsView.tvHolder.text = bank.accountName

        bankDetailsSheet.show()
    }

    private fun submitRequest(
        view: View
    ) {
        var validated = false

        hideKeyboard(
            this
        )

        // The hand-typed bank fields are read only on the manual path. On the list path, bankName,
        // bankBranch and bankAccount keep what the details response put there.
        if (llBankDetail.visibility == View.VISIBLE) {
            bankName = etBankName.text.toString()

            bankBranch = etBankBranch.text.toString()

            bankAccount = etPayerAccount.text.toString()
        }
        amount = etAmount.text.toString()

        refNo = etRefNo.text.toString()

        remark = etRemark.text.toString()

        // When offline, validated stays false and nothing is sent.
        if (isNetworkAvailable(this, true)) {
            // Only the first failing check sets an error, in the order listed, so fields are
            // flagged one at a time. Each error clears through the matching watcher or picker
            // callback.
            when {

                requestToValue.isEmpty() -> {
                    tilRequestTo.error = "Please select from options"
                }

                paymentMode.isEmpty() -> {
                    tilPaymentMode.error = "Please select from options"
                }

                // The bank checks apply only to whichever bank section is visible, and
                // onRoleSelected switches between the two.
                bankValue.isEmpty() && tilBank.visibility == View.VISIBLE -> {
                    tilBank.error = "Please select from options"
                }

                bankName.isEmpty() && llBankDetail.visibility == View.VISIBLE -> {
                    tilBankName.error = "Please enter bank name"
                }

                bankBranch.isEmpty() && llBankDetail.visibility == View.VISIBLE -> {
                    tilBankBranch.error = "Please enter bank branch name"
                }

                bankAccount.isEmpty() && llBankDetail.visibility == View.VISIBLE -> {
                    tilPayerAccount.error = "Please enter payer account number"
                }

                // Zero, negative and amounts that are no 32-bit integer are rejected.
                amount.isEmpty() || (amount.toIntOrNull() ?: 0) <= 0 -> {
                    tilAmount.error = "Please enter valid deposit amount"
                }

                depositDate.isEmpty() -> {
                    tilDate.error = "Please select deposit date"
                }

                refNo.isEmpty() -> {
                    tilRefNo.error = "Please enter reference number"
                }

                remark.isEmpty() -> {
                    tilRemark.error = "Please enter remark"
                }

                else -> validated = true
            }
        }

        if (validated) {
            // Connectivity is checked again just before the request is built.
            if (isNetworkAvailable(this, true)) {
                val apiRequest = ApiClient.getService().requestFund(
                    bankValue,
                    requestToValue,
                    paymentMode,
                    bankName,
                    bankBranch,
                    bankAccount,
                    amount,
                    depositDate,
                    refNo,
                    remark,
                    Prefs.getUserId(),
                    Prefs.getToken(),
                    Prefs.getDeviceId(),
                    Prefs.getAppVersion()
                ).subscribeOn(
                    Schedulers.io()
                ).observeOn(
                    AndroidSchedulers.mainThread()
                ).doOnSubscribe { disposable ->
                    this.showSubmitLoading(
                        disposable
                    )
                }.doFinally {
                    // The loader is hidden whether the call succeeds, fails or is disposed.
                    this.hideSubmitLoading()
                }.subscribe({ baseResponse ->
                    this.onSubmitResponse(
                        baseResponse
                    )
                }, { error ->
                    this.onSubmitError(
                        error
                    )
                })

                // Adding the request to the base activity's compositeDisposable lets it be
                // disposed together with the others.
                compositeDisposable.add(
                    apiRequest
                )
            }
        }
    }

    /**
     * Runs from doOnSubscribe, as the request starts.
     */
    private fun showSubmitLoading(
        disposable: Disposable
    ) {
        showLoader()
    }

    private fun hideSubmitLoading() {
        hideLoader()
    }

    private fun onSubmitResponse(
        baseResponse: BaseResponse
    ) {
        showAlert(
            this,
            baseResponse.msg,
            {
                // Only status 1 ends the screen with RESULT_OK, and only once the alert's callback
                // runs; any other status shows its message and leaves the form as it was for
                // another try.
                if (baseResponse.status == 1) {
                    setResult(
                        RESULT_OK
                    )

                    finish()
                }
            }
        )
    }

    private fun onSubmitError(
        error: Throwable
    ) {
        // Submit failures go to the shared error handler with this activity as context, and the
        // form stays open.
        handleError(
            error,
            this
        )
    }

    /**
     * bankValue decides the request: empty asks for the bank list, set asks for that bank's
     * details, and both answers come to onBankInfoResponse. Offline, nothing is sent and the
     * current list or details stay.
     */
    private fun fetchBankOptions() {
        if (isNetworkAvailable(this, true)) {
            val apiRequest = ApiClient.getService().bankDetails(
                bankValue,
                Prefs.getUserId(),
                Prefs.getToken(),
                Prefs.getDeviceId(),
                Prefs.getAppVersion()
            ).subscribeOn(
                Schedulers.io()
            ).observeOn(
                AndroidSchedulers.mainThread()
            ).doOnSubscribe { disposable ->
                showLoading(
                    disposable
                )
            }.doFinally {
                hideLoading()
            }.subscribe({ baseResponse ->
                onBankInfoResponse(
                    baseResponse
                )
            }, { error ->
                onFetchError(
                    error
                )
            })

            compositeDisposable.add(
                apiRequest
            )
        }
    }

    /**
     * Shows the same loader as the submit call, here for the bank fetch.
     */
    private fun showLoading(
        disposable: Disposable
    ) {
        showLoader()
    }

    private fun hideLoading() {
        hideLoader()
    }

    /**
     * Fetch failures leave bankList, bankAccountList and bank as they were.
     */
    private fun onFetchError(
        error: Throwable
    ) {
        handleError(
            error,
            this
        )
    }

    // Without a chosen bank the response lists the banks, otherwise it holds the chosen bank's details
    private fun onBankInfoResponse(
        response: BaseResponse
    ) {
        // Status 1 is the only success. Anything else goes to handleAppOut together with the
        // response's isAppOut flag.
        when (response.status) {
            1 -> {
                // bankValue is read when the response arrives, not when the request went out, and
                // it decides which shape dataList is parsed as.
                if (bankValue.isEmpty()) {
                    // dataList is turned into JSON text and parsed again with Gson; asJsonArray
                    // requires dataList to be a JSON array.
                    bankList = Gson().fromJson<ArrayList<KeyValue>>(
                        response.dataList.asJsonArray.toString(),
                        object : TypeToken<ArrayList<KeyValue>>() {}.type
                    )

                    // The list is refilled in place and the adapter is then notified, so an open
                    // sheet shows the new texts.
                    bankAccountList.clear()

                    bankAccountList.addAll(
                        bankList.map { keyValue ->
                            keyValue.text
                        }
                    )

                    bankAdapter.notifyDataSetChanged()
                } else {
                    val list = Gson().fromJson<ArrayList<Bank>>(
                        response.dataList.asJsonArray.toString(),
                        object : TypeToken<ArrayList<Bank>>() {}.type
                    )

                    // Only the first bank is used; an empty array makes this index throw.
                    bank = list[0]

                    // These values are what submitRequest sends on the list path, where the
                    // hand-entry fields are hidden.
                    bankName = bank.bankName

                    bankBranch = bank.branchAddress

                    bankAccount = bank.accountNo

                    // The icon is shown only here, after bank is assigned, which keeps
                    // showBankDetails from reading bank before it is set.
                    ivInfo.showView()
                }
            }

            else -> {
                handleAppOut(
                    this,
                    response.isAppOut
                )
            }
        }
    }
}
