package com.jj.recharge.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AlertController
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.common.ui.outline.InputLayoutStyler
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jj.recharge.adapters.OptionAdapter
import com.jj.recharge.adapters.RoleAdapter
import com.jj.recharge.models.Bank
import com.jj.recharge.models.BaseResponse
import com.jj.recharge.models.KeyValue
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.SessionPrefs
import com.jj.recharge.utils.afterTextChange
import com.jj.recharge.utils.alphaColor
import com.jj.recharge.utils.formatDate
import com.jj.recharge.utils.gone
import com.jj.recharge.utils.handleError
import com.jj.recharge.utils.handleFailure
import com.jj.recharge.utils.hideKeyboard
import com.jj.recharge.utils.isOnline
import com.jj.recharge.utils.modeList
import com.jj.recharge.utils.roleList
import com.jj.recharge.utils.setupStatusBar
import com.jj.recharge.utils.showMessageDialog
import com.jj.recharge.utils.themeColor
import com.jj.recharge.utils.themeColorList
import com.jj.recharge.utils.visible
import com.recharge.jj.R
import f.b.a.c
import f.c.a.h_2
import f.c.a.i_2
import f.c.a.j_2
import f.c.a.m
import f.c.a.o
import f.c.a.p
import f.c.a.t.f_2
import f.c.a.u.e_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_request_fund.*
import kotlinx.android.synthetic.main.bottom_sheet.view.*
import kotlinx.android.synthetic.main.bottom_sheet_bank_details.view.*
import java.util.Calendar

/**
 * This screen collects a fund request: target role, payment mode, bank (picked from a list or
 * typed in), amount, deposit date, reference and remark. It then sends everything with the session
 * credentials.
 */
class RequestFundActivity : BaseActivity() {

    private lateinit var payerAdapter: RoleAdapter

    private lateinit var modeAdapter: OptionAdapter

    private lateinit var bankAdapter: OptionAdapter

    private lateinit var bankDetailsSheet: BottomSheetDialog

    private lateinit var bankDetailsView: View

    /**
     * An empty string means not chosen or not entered yet, which is what submitRequest tests.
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

    private var bankList = arrayListOf<KeyValue>()
    private var bankAccountList = arrayListOf<String>()
    /**
     * This is assigned only from a bank details response.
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

        setupStatusBar(
            this
        )

        ivInfo.imageTintList = themeColorList()

        InputLayoutStyler.tint(
            tilRequestTo,
            "tilRequestTo",
            0.2f,
            tilRequestTo
        )

        InputLayoutStyler.tint(
            tilPaymentMode,
            "tilPaymentMode",
            0.2f,
            tilPaymentMode
        )

        InputLayoutStyler.tint(
            tilBank,
            "tilBank",
            0.2f,
            tilBank
        )

        InputLayoutStyler.tint(
            tilBankName,
            "tilBankName",
            0.2f,
            tilBankName
        )

        InputLayoutStyler.tint(
            tilBankBranch,
            "tilBankBranch",
            0.2f,
            tilBankBranch
        )

        InputLayoutStyler.tint(
            tilPayerAccount,
            "tilPayerAccount",
            0.2f,
            tilPayerAccount
        )

        InputLayoutStyler.tint(
            tilAmount,
            "tilAmount",
            0.2f,
            tilAmount
        )

        InputLayoutStyler.tint(
            tilDate,
            "tilDate",
            0.2f,
            tilDate
        )

        InputLayoutStyler.tint(
            tilRefNo,
            "tilRefNo",
            0.2f,
            tilRefNo
        )

        InputLayoutStyler.tint(
            tilRemark,
            "tilRemark",
            0.2f,
            tilRemark
        )

        btnPlaceOrder.backgroundTintList = themeColorList()

        // These fields open pickers, so they take taps but never focus, which keeps the keyboard
        // closed.
        etRequestTo.isFocusable = false
        etRequestTo.isClickable = true

        etPaymentMode.isFocusable = false
        etPaymentMode.isClickable = true

        etBank.isFocusable = false
        etBank.isClickable = true

        etDate.isFocusable = false
        etDate.isClickable = true

        // One sheet serves all three pickers. Each show method swaps in its own adapter before
        // showing it.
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
            roleList()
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

        etBankName.afterTextChange { string ->
            if (string.isNotEmpty()) {
                tilBankName.isErrorEnabled = false
            }
        }

        etBankBranch.afterTextChange { string ->
            if (string.isNotEmpty()) {
                tilBankBranch.isErrorEnabled = false
            }
        }

        etPayerAccount.afterTextChange { string ->
            if (string.isNotEmpty()) {
                tilPayerAccount.isErrorEnabled = false
            }
        }

        etAmount.afterTextChange { string ->
            if (string.isNotEmpty() && string.toInt() > 0) {
                tilAmount.isErrorEnabled = false
            }
        }

        etDate.setOnClickListener { view ->
            this.showDatePicker(
                view
            )
        }

        etRefNo.afterTextChange { string ->
            if (string.isNotEmpty()) {
                tilRefNo.isErrorEnabled = false
            }
        }

        etRemark.afterTextChange { string ->
            if (string.isNotEmpty()) {
                tilRemark.isErrorEnabled = false
            }
        }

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
        // The row's tag is read as its index into roleList().
        val i = view.tag as Int

        // Role index 0 picks a bank from the server list. Every other role types the bank details
        // by hand, and the bank picker is hidden.
        if (i == 0) {
            tilBank.visible()
            llBankDetail.gone()
        } else {
            tilBank.gone()
            llBankDetail.visible()
            ivInfo.gone()

            // These are cleared so a bank chosen under index 0 is not fetched or submitted for a
            // manual-entry role. For such roles bankAccount is read from etPayerAccount at submit.
            bankValue = ""
            bankAccount = ""

            etBank.setText(
                bankAccount
            )
        }

        // This uses the same index as above, so roleList() must return its roles in the same order
        // on every call.
        requestToValue = roleList()[i].value

        etRequestTo.setText(
            roleList()[i].name
        )

        tilRequestTo.isErrorEnabled = false

        bottomSheet.dismiss()

        // This fetch uses whatever bankValue holds at this point. It is cleared only for roles
        // other than index 0, so those always get the bank list. Picking index 0 again after a
        // bank keeps the earlier bankValue and fetches that bank's details.
        fetchBankOptions()
    }

    private fun showRequestToList(
        bottomSheetView: View,
        bottomSheet: BottomSheetDialog
    ) {
        val recyclerView = bottomSheetView.rvBottomSheet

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

        bankAccount = bankAccountList[i]

        etBank.setText(
            bankAccount
        )

        // single() throws unless exactly one entry has this text, so bank texts must be unique.
        // The match always exists because bankAccountList is filled from bankList's texts.
        bankValue = bankList.single { keyValue ->
            keyValue.text == bankAccount
        }.value

        tilBank.isErrorEnabled = false

        bottomSheet.dismiss()

        // bankValue is now set, so this fetch returns the chosen bank's details rather than the
        // list.
        fetchBankOptions()
    }

    private fun showBankList(
        bottomSheetView: View,
        bottomSheet: BottomSheetDialog
    ) {
        // The bank list is filled by the fetch that follows a role choice, so a role must be
        // chosen first.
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
            // The end icon puts this error on the Bank field, while a tap on the field itself
            // flags Request To.
            tilBank.error = "Please select Request To from options"
        }
    }

    private fun showDatePicker(
        view: View
    ) {
        // The deposit date may lie up to 15 days back and not after today
        val minimumDate = Calendar.getInstance()

        minimumDate.add(
            Calendar.DAY_OF_YEAR,
            -15
        )

        val dateSelectedListener = f_2 { selectedDays ->
            this.onDateSelected(
                selectedDays
            )
        }

        val properties = e_2(
            this
        )

        properties.a = 1

        properties.B = dateSelectedListener

        properties.a = 1

        properties.x = Calendar.getInstance()

        properties.y = minimumDate

        properties.z = Calendar.getInstance()

        properties.b = alphaColor(
            themeColor(),
            0.2f
        )
        properties.k = themeColor()
        properties.l = ContextCompat.getColor(
            this,
            R.color.colorWhite
        )

        properties.d = alphaColor(
            themeColor(),
            0.2f
        )

        properties.f = alphaColor(
            themeColor(),
            0.2f
        )

        val datePicker = j_2(
            this,
            properties
        )

        val pickerView = LayoutInflater.from(datePicker.a_3).inflate(
            p.date_picker_dialog,
            null
        )

        val backgroundColor = datePicker.b.j
        // A colour of 0 keeps the layout's own background.
        if (backgroundColor != 0) {
            pickerView.setBackgroundColor(
                backgroundColor
            )
        }

        datePicker.c = pickerView.findViewById<AppCompatButton>(
            o.negative_button
        )

        datePicker.d = pickerView.findViewById<AppCompatButton>(
            o.positive_button
        )

        datePicker.e_3 = pickerView.findViewById<AppCompatButton>(
            o.today_button
        )

        if (e.b.k.o.e_2.u0(datePicker.b.z, e.b.k.o.e_2.U()) ||
            e.b.k.o.e_2.v0(datePicker.b.y, e.b.k.o.e_2.U())
        ) {
            datePicker.e_3.visibility = View.GONE
        }

        val buttonsColor = datePicker.b.f
        // A colour of 0 leaves the default button text colours.
        if (buttonsColor != 0) {
            datePicker.c.setTextColor(
                buttonsColor
            )

            datePicker.e_3.setTextColor(
                datePicker.b.f
            )
        }

        val positiveEnabled = datePicker.b.a == 1

        datePicker.d.isEnabled = positiveEnabled

        val positiveColor = datePicker.b.f
        if (positiveColor != 0) {
            datePicker.d.setTextColor(
                if (!positiveEnabled) {
                    ContextCompat.getColor(
                        datePicker.a_3,
                        m.disabledDialogButtonColor
                    )
                } else {
                    positiveColor
                }
            )
        }

        datePicker.b.C = datePicker::d

        val calendarView = i_2(
            datePicker.a_3,
            datePicker.b
        )

        pickerView.findViewById<FrameLayout>(
            o.calendarContainer
        ).addView(
            calendarView
        )

        val currentDate = datePicker.b.x

        val selectedDate = (if (currentDate == null) c.b else c(currentDate)).a
        if (selectedDate != null) {
            j_2.a(
                calendarView,
                selectedDate as Calendar
            )
        }

        val dialog = e.b.k.j_2.a(
            datePicker.a_3
        ).a()

        val controller: AlertController = dialog.d

        controller.h = pickerView
        controller.i = 0
        controller.n = false

        datePicker.c.setOnClickListener(
            h_2(
                dialog
            )
        )

        val positiveButton: Button = datePicker.d

        positiveButton.setOnClickListener { clickedView ->
            datePicker.b(
                dialog,
                calendarView,
                clickedView
            )
        }

        datePicker.e_3.setOnClickListener { clickedView ->
            j_2.c(
                calendarView,
                clickedView
            )
        }

        datePicker.e_3.visibility = View.GONE

        dialog.show()
    }

    private fun onDateSelected(
        selectedDays: MutableList<Calendar>
    ) {
        // Only the first selected day is used. It is formatted as a two-digit day, two-digit month
        // and four-digit year separated by slashes.
        depositDate = formatDate(
            selectedDays[0].timeInMillis,
            "dd/MM/yyyy"
        )

        etDate.setText(
            depositDate
        )

        tilDate.isErrorEnabled = false
    }

    /**
     * This must run only after a bank details response, since it reads the lateinit bank.
     */
    private fun showBankDetails(
        view: View
    ) {
        bankDetailsView.tvHeading.setTextColor(
            themeColorList()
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
        var validate = false

        hideKeyboard(
            this
        )

        // The hand-typed bank fields are read only when manual entry is shown. Otherwise bankName,
        // bankBranch and bankAccount keep the values copied from the fetched bank.
        if (llBankDetail.visibility == View.VISIBLE) {
            bankName = etBankName.text.toString()

            bankBranch = etBankBranch.text.toString()

            bankAccount = etPayerAccount.text.toString()
        }
        // Amount, reference and remark are re-read from their fields on every submit. Selections
        // and the date are already held from their pickers.
        amount = etAmount.text.toString()

        refNo = etRefNo.text.toString()

        remark = etRemark.text.toString()

        // When offline, validate stays false and nothing is sent.
        if (isOnline(this, true)) {
            // Checks run in field order and stop at the first failure, so one error is shown per
            // tap. The bank checks depend on which of tilBank and llBankDetail is visible.
            when {

                requestToValue.isEmpty() -> {
                    tilRequestTo.error = "Please select from options"
                }

                paymentMode.isEmpty() -> {
                    tilPaymentMode.error = "Please select from options"
                }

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

                // Empty is tested first so toInt() never sees an empty string. Zero and negative
                // amounts are rejected.
                amount.isEmpty() || amount.toInt() <= 0 -> {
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

                else -> validate = true
            }
        }

        if (validate) {
            // Connectivity is checked again just before the request goes out.
            if (isOnline(this, true)) {
                val apiRequest = ApiClient.service().requestFund(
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
                    SessionPrefs.userId(),
                    SessionPrefs.authToken(),
                    SessionPrefs.deviceId(),
                    SessionPrefs.appKey()
                ).g(
                    g.a.n.a.a_3
                ).c(
                    AndroidSchedulers.mainThread()
                ).a { disposable ->
                    this.showSubmitLoading(
                        disposable
                    )
                }.b {
                    this.hideSubmitLoading()
                }.d({ baseResponse ->
                    this.onSubmitResponse(
                        baseResponse
                    )
                }, { error ->
                    this.onSubmitError(
                        error
                    )
                })

                compositeDisposable().d(
                    apiRequest
                )
            }
        }
    }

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
        showMessageDialog(
            baseResponse.msg,
            {
                // Only status 1 returns RESULT_OK and closes the screen, after the message is
                // dismissed. Any other status leaves the form open with its input kept.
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
        handleError(
            error,
            this
        )
    }

    /**
     * An empty bankValue requests the bank list; otherwise it requests that bank's details.
     * Offline, nothing is fetched.
     */
    private fun fetchBankOptions() {
        if (isOnline(this, true)) {
            val apiRequest = ApiClient.service().bankDetails(
                bankValue,
                SessionPrefs.userId(),
                SessionPrefs.authToken(),
                SessionPrefs.deviceId(),
                SessionPrefs.appKey()
            ).g(
                g.a.n.a.a_3
            ).c(
                AndroidSchedulers.mainThread()
            ).a { disposable ->
                showLoading(
                    disposable
                )
            }.b {
                hideLoading()
            }.d({ baseResponse ->
                onBankInfoResponse(
                    baseResponse
                )
            }, { error ->
                onFetchError(
                    error
                )
            })

            compositeDisposable().d(
                apiRequest
            )
        }
    }

    private fun showLoading(
        disposable: Disposable
    ) {
        showLoader()
    }

    private fun hideLoading() {
        hideLoader()
    }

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
        // Status 1 is the only success. Anything else goes to handleFailure together with the
        // response's isAppOut flag.
        when (response.status) {
            1 -> {
                if (bankValue.isEmpty()) {
                    // The list response pairs each bank's display text with the value sent back as
                    // bankValue.
                    bankList = Gson().fromJson<ArrayList<KeyValue>>(
                        response.dataList.asJsonArray.toString(),
                        object : TypeToken<ArrayList<KeyValue>>() {}.type
                    )

                    // The list is cleared and refilled in place because bankAdapter was built with
                    // this same list instance. Assigning a new list would leave the adapter
                    // showing the old one.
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

                    // Only the first entry of the details array is used, so the response must hold
                    // at least one bank.
                    bank = list[0]

                    // For a picked bank, these fields come from the server details. This replaces
                    // the display text stored in bankAccount by onBankAccountSelected with the
                    // real account number.
                    bankName = bank.bankName

                    bankBranch = bank.branchAddress

                    bankAccount = bank.accountNo

                    // The info icon appears only once the lateinit bank has been assigned on the
                    // line above. showBankDetails reads that field, and onRoleSelected hides the
                    // icon again for manual entry.
                    ivInfo.visible()
                }
            }

            else -> {
                handleFailure(
                    this,
                    response.isAppOut
                )
            }
        }
    }
}
