/*
 * Runs a postpaid bill-payment screen where the user enters a number and amount, picks an operator
 * from a server-loaded bottom sheet, then confirms in a dialog that sends the recharge and turns
 * into a success, failure or pending view. The values number, amount, operatorName, opCode and
 * operatorType are shared state, filled from the inputs and the operator callback, and read when
 * the request is built. showStatusDialog(1) creates dialog and dialogView, which states 2–4 reuse,
 * so state 1 must run before any result state. A contact picker, matched by request code 101, can
 * fill the number field.
 */
package com.jj.recharge.activities

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jj.recharge.adapters.OperatorAdapter
import com.jj.recharge.models.BaseResponse
import com.jj.recharge.models.Operator
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.Prefs
import com.jj.recharge.utils.AppUtils.afterTextChanged
import com.jj.recharge.utils.AppUtils.applyTheme
import com.jj.recharge.utils.AppUtils.getButtonTintList
import com.jj.recharge.utils.AppUtils.getThemeColor
import com.jj.recharge.utils.AppUtils.getThemeTextColor
import com.jj.recharge.utils.AppUtils.handleAppOut
import com.jj.recharge.utils.AppUtils.handleError
import com.jj.recharge.utils.AppUtils.hideKeyboard
import com.jj.recharge.utils.AppUtils.hideView
import com.jj.recharge.utils.AppUtils.isNetworkAvailable
import com.jj.recharge.utils.AppUtils.setBrightness
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.AppUtils.tintInputLayout
import com.recharge.jj.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_postpaid.*
import kotlinx.android.synthetic.main.bottom_sheet.view.*
import kotlinx.android.synthetic.main.dialog_recharge.view.*

import java.util.regex.Matcher
import java.util.regex.Pattern

class PostpaidActivity : BaseActivity() {

    private lateinit var operatorAdapter: OperatorAdapter
    /**
     * Assigned only in showStatusDialog state 1; touching it or dialog before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialogView: View
    private lateinit var dialog: AlertDialog

    /**
     * The adapter keeps this same list, so onOperatorsLoaded fills it in place and notifies
     * instead of making a new adapter.
     */
    private var operators: ArrayList<Operator> = arrayListOf()
    private var number = ""
    private var amount = ""
    private var operatorName = ""
    /**
     * opCode and operatorType are set only by the operator selection callback and are sent with
     * the recharge request.
     */
    private var opCode = ""
    private var operatorType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_postpaid)
        setToolbarTitle(R.string.postpaid_recharge)

        applyTheme(this)

        // Tint the input boxes in the theme colour
        tintInputLayout(tilNumber, .2f)
        tintInputLayout(tilAmount, .2f)
        tintInputLayout(tilOperator, .2f)

        // Tint 'btnProceed' in the theme colour
        btnProceed.backgroundTintList = getButtonTintList()

        // Code 101 must match the check in onActivityResult, or the picked contact is ignored.
        tilNumber.setEndIconOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                101
            )
        }
        // Not focusable, so a tap opens the operator sheet instead of the keyboard, and the text
        // comes only from a selection.
        etOperator.isFocusable = false
        etOperator.isClickable = true

        // The operator sheet, used by the adapter callback and the operator click listeners below.
        val operatorSheet = BottomSheetDialog(this)
        val operatorSheetView = layoutInflater.inflate(R.layout.bottom_sheet, null)

        operatorSheet.setContentView(operatorSheetView)

        // The clicked view's tag is cast to Int and used as the index into operators, so the
        // adapter must tag each row with its position.
        operatorAdapter = OperatorAdapter(operators) {
            val operator = operators[it.tag as Int]
            operatorName = operator.operatorName
            opCode = operator.opCode
            operatorType = operator.type
            etOperator.setText(operatorName)
            operatorSheet.dismiss()
        }
        operatorSheetView.rvBottomSheet.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        operatorSheetView.rvBottomSheet.adapter = operatorAdapter

        // These listeners clear errors once a field gets text; the errors themselves are set by
        // the proceed validation below.
        etNumber.afterTextChanged {
            if (it.isNotEmpty()) tilNumber.isErrorEnabled = false
        }
        etAmount.afterTextChanged {
            if (it.isNotEmpty()) tilAmount.isErrorEnabled = false
        }
        etOperator.afterTextChanged {
            if (it.isNotEmpty()) tilOperator.isErrorEnabled = false
        }

        etOperator.setOnClickListener { operatorSheet.show() }
        tilOperator.setEndIconOnClickListener { operatorSheet.show() }

        // The values are copied into the fields on each press, so the dialog and the request see
        // what was typed at that moment.
        btnProceed.setOnClickListener {
            hideKeyboard(this)
            number = etNumber.text.toString()
            amount = etAmount.text.toString()
            operatorName = etOperator.text.toString()

            var isValid = false
            if (isNetworkAvailable(this, true)) {
                // Only the first failing check sets an error. For example, "5123456789" fails
                // because 5 < 6, "98765" fails because 5 < 10 digits, and a non-digit first
                // character becomes 0 and fails. Lengths above 10 pass.
                when {
                    number.isEmpty() -> {
                        tilNumber.error = "Please enter mobile number"
                    }
                    (number.take(1).toIntOrNull() ?: 0) < 6 || number.length < 10 -> {
                        tilNumber.error = "Please enter valid mobile number"
                    }
                    amount.isEmpty() -> {
                        tilAmount.error = "Please enter amount"
                    }
                    operatorName.isEmpty() -> {
                        tilOperator.error = "Please select operator"
                    }
                    else -> {
                        isValid = true
                    }
                }
            }
            // isValid stays false when there is no network, so no dialog opens then.
            if (isValid) showStatusDialog(1, "")
        }

        // Operators are fetched once per creation, with the loader shown only while the request
        // runs.
        if (isNetworkAvailable(this, true)) {
            compositeDisposable.add(
                ApiClient.getService().getOperators().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { showLoader() }
                    .doFinally { hideLoader() }
                    .subscribe({ onOperatorsLoaded(it) }, { handleError(it, this) })
            )
        }
    }


    /**
     * status 1 builds the confirmation dialog; 2 shows success, 3 failure with retry, and 4
     * pending, each reusing the view built in state 1.
     */
    private fun showStatusDialog(status: Int, msg: String) {
        when (status) {
            1 -> {
                val dialogBuilder = AlertDialog.Builder(this)
                // A fresh view is inflated each time, so listeners replaced in state 4 do not
                // carry over to the next confirmation.
                dialogView = View.inflate(this, R.layout.dialog_recharge, null)
                dialogBuilder.setView(dialogView)
                dialogBuilder.setCancelable(false)

                dialogView.tvHeader.setBackgroundColor(getThemeColor())
                dialogView.tvHeader.setTextColor(getThemeTextColor())
                dialogView.tvOperator.text = getString(R.string.bill_pay_for, operatorName)
                dialogView.tvNumber.text = number
                // The amount is formatted through the balance string as a float, so "499" shows in
                // that resource's number format.
                dialogView.tvAmount.text = getString(R.string.balance, amount.toFloat())
                dialogView.progressBar.indeterminateTintList = ColorStateList.valueOf(
                    setBrightness(Color.parseColor(Prefs.getBodyColor()), 0.6f)
                )

                dialog = dialogBuilder.create()
                dialog.show()

                // This listener also serves as "Retry" in state 3, since only the label changes
                // there; it resends with the current field values.
                dialogView.btnPositive.setOnClickListener {

                    dialogView.tvHeader.text = "Order Processing"
                    dialogView.tvMsg.text = "Please wait..."
                    dialogView.ivImage.hideView()

                    if (isNetworkAvailable(this, true)) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.GONE
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility = View.GONE
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE

                        compositeDisposable.add(
                            ApiClient.getService().recharge(
                                number = number,
                                amount = amount,
                                businessName = operatorName,
                                opcode = opCode,
                                type = operatorType,
                            ).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    { onRechargeResponse(it) },
                                    { onRechargePending(it) }
                                )
                        )
                        // The layout buttons are hidden while the request is in flight so it can't
                        // be sent twice; the result states show them again.
                        dialogView.btnPositive.hideView()
                        dialogView.btnNeutral.hideView()
                        dialogView.btnNegative.hideView()
                    }
                }

                // This clears number and amount but not the text boxes; the next proceed press
                // rereads them from the inputs.
                dialogView.btnNeutral.setOnClickListener {
                    number = ""
                    amount = ""
                    dialog.dismiss()
                }

                // Resets the whole form and the matching fields so the next order starts empty.
                dialogView.btnNegative.setOnClickListener {
                    etOperator.setText("")
                    etAmount.setText("")
                    etNumber.setText("")
                    etNumber.requestFocus()
                    number = ""
                    amount = ""
                    operatorName = ""

                    dialog.dismiss()
                }
            }
            // On success only the button labelled Close is shown, and it resets the form through
            // the negative listener.
            2 -> {
                dialogView.tvHeader.text = "Order Summary"
                dialogView.ivImage.setImageDrawable(
                    AppCompatResources.getDrawable(
                        this, R.drawable.ic_check_mark_button
                    )
                )
                dialogView.ivImage.showView()
                dialogView.tvMsg.text = msg
                dialogView.btnNegative.showView()
            }
            // On failure all three buttons return: Retry resends, neutral cancels, and Close
            // resets.
            3 -> {
                dialogView.tvHeader.text = "Order Summary"
                dialogView.ivImage.setImageDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.ic_cancel)
                )
                dialogView.ivImage.showView()
                dialogView.tvMsg.text = msg

                dialogView.btnPositive.showView()
                dialogView.btnNeutral.showView()
                dialogView.btnNegative.showView()

                dialogView.btnPositive.text = "Retry"
            }
            4 -> {
                dialogView.tvHeader.text = "Order Summary"
                dialogView.ivImage.setImageDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.ic_unknown)
                )
                dialogView.ivImage.showView()
                dialogView.tvMsg.text = msg
                dialogView.btnNeutral.showView()

                dialogView.btnNeutral.text = "Check Status"
                // This replaces the state 1 neutral listener, leaving the screen for the history
                // filtered by this number.
                dialogView.btnNeutral.setOnClickListener {
                    dialog.dismiss()
                    startActivity(
                        Intent(this, RechargeHistoryActivity::class.java)
                            .putExtra("Number", number)
                    )
                    finish()
                }
                dialogView.btnNegative.showView()

            }
        }
        // Only the result states relabel the negative button
        if (status in 2..4) dialogView.btnNegative.text = "Close"
    }

    /**
     * On status 1, dataList is read as a JSON array of Operator and only entries whose type is
     * exactly "Postpaid" are kept. Any other status goes to handleAppOut.
     */
    private fun onOperatorsLoaded(res: BaseResponse) {
        if (res.status == 1) {
            val list = Gson().fromJson<ArrayList<Operator>>(
                res.dataList.asJsonArray.toString(),
                object : TypeToken<ArrayList<Operator>>() {}.type
            )
            operators.addAll(list.filter { it.type == "Postpaid" })
            operatorAdapter.notifyDataSetChanged()

        } else handleAppOut(this, res.isAppOut)
    }

    /**
     * status 1 maps to state 2. Otherwise, if handleAppOut returns true, state 3 is shown. If it
     * returns false, the method returns, and the dialog stays on "Please wait..." with its buttons
     * hidden.
     */
    private fun onRechargeResponse(response: BaseResponse) {
        showStatusDialog(
            if (response.status == 1) 2 else if (handleAppOut(this, response.isAppOut)) 3 else return,
            response.msg
        )
    }

    /**
     * Any error from recharge is shown as pending (state 4), not failed, and the user is pointed
     * to the recharge history to see the outcome.
     */
    private fun onRechargePending(error: Throwable) {
        error.printStackTrace()
        showStatusDialog(4, "Recharge Status Pending, Please check the status from Recharge Report")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on a successful pick from the contact request started by the number field's
        // end icon.
        if (resultCode == RESULT_OK && requestCode == 101) {
            if (data != null) {
                try {
                    val contactData = data.data
                    // A null URI or cursor throws here, and the catch below only logs, so the
                    // number field is left as it was.
                    val cursor = contentResolver.query(contactData!!, null, null, null, null)
                    cursor!!.moveToFirst()

                    var phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    cursor.close()
                    // Whitespace is removed and then a leading +91 is dropped; for example, "+91
                    // 98765 43210" becomes "+919876543210", then "9876543210". Other prefixes,
                    // such as a leading 0, are kept.
                    val pattern: Pattern = Pattern.compile("\\s")
                    val matcher: Matcher = pattern.matcher(phoneNum)
                    phoneNum = matcher.replaceAll("")

                    if (phoneNum.startsWith("+91")) etNumber.setText(phoneNum.removePrefix("+91")) else etNumber.setText(phoneNum)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }
}
