/*
 * Runs the prepaid mobile recharge screen. It collects a number, an amount and an operator, checks
 * them, and runs the recharge through one confirmation dialog that is built once and then reused.
 * Operators load once in onCreate, are filtered to prepaid, and are listed in a bottom sheet;
 * picking one sets operatorName, opCode and operatorType. The contact picker (request 101) and the
 * plans screen (request 201) send the number and amount back through onActivityResult. Proceed
 * calls showOrderResult(1) to build the dialog, and states 2 to 4 only change that same
 * dialogView, so they depend on state 1 having run first.
 */
package com.jj.recharge.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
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
import com.jj.recharge.utils.AppUtils.invisibleView
import com.jj.recharge.utils.AppUtils.isNetworkAvailable
import com.jj.recharge.utils.AppUtils.setBrightness
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.AppUtils.tintInputLayout
import com.recharge.jj.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_prepaid.*
import kotlinx.android.synthetic.main.bottom_sheet.view.*
import kotlinx.android.synthetic.main.dialog_recharge.view.*

import java.util.ArrayList

class PrepaidActivity : BaseActivity() {

    private lateinit var operatorAdapter: OperatorAdapter
    private lateinit var dialogView: View
    private lateinit var dialog: AlertDialog
    /**
     * The adapter is given this same list instance, filled later with addAll and indexed by click
     * tags, so it must be changed in place and never reassigned.
     */
    private var operators = ArrayList<Operator>()
    /**
     * Kept in step with etNumber by its text watcher, read again on Proceed, and cleared by the
     * dialog's reset buttons.
     */
    private var number: String = ""
    private var amount: String = ""
    private var operatorName: String = ""
    private var opCode: String = ""
    private var operatorType: String = ""

    /**
     * Only RESULT_OK is handled; 101 comes from the contact picker and 201 from the plans screen,
     * and any other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101 && data != null) {
                try {
                    val contactUri: Uri? = data.data
                    // Any failure here, such as a null URI, a null cursor or a missing column, is
                    // caught below and printed, and the number field is left unchanged.
                    val cursor = contentResolver.query(
                        contactUri!!, null,
                        null, null, null
                    )!!
                    cursor.moveToFirst()

                    var contactNumber =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    cursor.close()

                    // Whitespace is removed before the prefix check, so "+91 90000 12345" becomes
                    // "+919000012345" and then "9000012345".
                    contactNumber = contactNumber.replace("\\s".toRegex(), "")
                    if (contactNumber.startsWith("+91")) {
                        etNumber.setText(contactNumber.removePrefix("+91"))
                    } else {
                        etNumber.setText(contactNumber)
                    }

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else if (requestCode == 201) {
                // Setting the text fires the amount watcher, which clears any amount error.
                etAmount.setText(data?.getStringExtra("Amount"))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prepaid)

        setToolbarTitle(R.string.prepaid_recharge)
        applyTheme(this)

        tintInputLayout(tilNumber, 0.2f)
        tintInputLayout(tilAmount, 0.2f)
        tintInputLayout(tilOperator, 0.2f)
        btnProceed.backgroundTintList = getButtonTintList()

        tilNumber.setEndIconOnClickListener {
            val contactPickerIntent = Intent(
                Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            )
            startActivityForResult(contactPickerIntent, 101)
        }
        // Every edit updates number and rechecks whether the plans and offers row should show.
        etNumber.afterTextChanged {
            number = it
            if (it.isNotEmpty()) tilNumber.isErrorEnabled = false
            updatePlansVisibility()
        }
        etAmount.afterTextChanged {
            if (it.isNotEmpty()) tilAmount.isErrorEnabled = false
        }
        etOperator.afterTextChanged {
            if (it.isNotEmpty()) tilOperator.isErrorEnabled = false
        }

        // Not focusable, so a tap opens the operator sheet instead of the keyboard; its text is
        // set only by a sheet selection or a reset.
        etOperator.isFocusable = false
        etOperator.isClickable = true

        // Create a bottom sheet dialog
        val operatorSheet = BottomSheetDialog(this)
        val operatorSheetView = layoutInflater.inflate(R.layout.bottom_sheet, null)
        operatorSheet.setContentView(operatorSheetView)

        // Set up RecyclerView and adapter
        operatorAdapter = OperatorAdapter(operators) { v ->
            operatorName = operators[v.tag as Int].operatorName
            // The clicked row's tag is read as an Int index into operators, which gives the name,
            // code and type of that entry.
            opCode = operators[v.tag as Int].opCode
            operatorType = operators[v.tag as Int].type

            // operatorName is already set here, so the plans row can appear before the field text
            // changes.
            updatePlansVisibility()
            etOperator.setText(operatorName)
            operatorSheet.dismiss()
        }
        operatorSheetView.rvBottomSheet.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        operatorSheetView.rvBottomSheet.adapter = operatorAdapter

        // Show the bottom sheet when the operator field is clicked
        etOperator.setOnClickListener {
            operatorSheet.show()
        }

        tilOperator.setEndIconOnClickListener {
            operatorSheet.show()
        }

        // Both links open the plans screen with request 201 and differ only in the BestOffer flag;
        // the chosen amount comes back through onActivityResult.
        tvPlans.setOnClickListener {
            startActivityForResult(
                Intent(this, PrepaidPlansActivity::class.java)
                    .putExtra("Operator", operatorName)
                    .putExtra("Number", number)
                    .putExtra("BestOffer", false), 201
            )
        }

        tvBestOffer.setOnClickListener {
            startActivityForResult(
                Intent(this, PrepaidPlansActivity::class.java)
                    .putExtra("Operator", operatorName)
                    .putExtra("Number", number)
                    .putExtra("BestOffer", true), 201
            )
        }

        // All three values are read from the views again, so the dialog and the request use what
        // is on screen now.
        btnProceed.setOnClickListener {
            hideKeyboard(this)

            number = etNumber.text.toString()
            amount = etAmount.text.toString()
            operatorName = etOperator.text.toString()

            var error = false
            // Checks run only when the network is available, in order, and stop at the first
            // failure, so one tap shows one error.
            if (isNetworkAvailable(this, true)) {
                if (number.isEmpty()) {
                    error = true
                    tilNumber.error = "Please enter mobile number"
                } else if ((number.take(1).toIntOrNull() ?: 0) < 6 || number.length < 10) {
                    // A number fails when its first character is below 6 or not a digit (a
                    // non-digit counts as 0), or when it has fewer than 10 characters;
                    // "5123456789" fails and "9123456789" passes.
                    error = true
                    tilNumber.error = "Please enter valid mobile number"
                } else if (amount.isEmpty()) {
                    error = true
                    tilAmount.error = "Please enter amount"
                } else if (operatorName.isEmpty()) {
                    error = true
                    tilOperator.error = "Please select operator"
                }


                if (!error) {
                    // State 1 builds and shows the confirmation dialog; the message argument is
                    // not used in that state.
                    showOrderResult(1, "")
                }
            }


        }

        // Call the API
        if (isNetworkAvailable(this, true)) {
            // The loader shows on subscribe and hides in doFinally, which runs after both success
            // and error.
            val disposable = ApiClient.getService()
                .getOperators()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoader()
                }
                .doFinally {
                    hideLoader()
                }
                .subscribe({
                    if (it.status == 1) {
                        // The TypeToken keeps the generic list type, so Gson builds Operator
                        // objects.
                        val operatorsType = object : TypeToken<ArrayList<Operator>>() {}.type
                        val operatorsList: ArrayList<Operator> =
                            Gson().fromJson(it.dataList.asJsonArray.toString(), operatorsType)
                        // Only entries whose type is exactly "Prepaid" are kept.
                        operators.addAll(operatorsList.filter { t -> t.type == "Prepaid" })
                        operatorAdapter.notifyDataSetChanged()
                    } else {
                        handleAppOut(this, it.isAppOut)
                    }
                }, { handleError(it, this) })
            // The subscription is kept in compositeDisposable together with the recharge requests.
            compositeDisposable.add(disposable)
        }
    }

    /**
     * The row shows only for exactly 10 characters starting with a digit from 6 to 9 and a chosen
     * operator; "9123456789" with an operator shows it, and "912345678" hides it.
     */
    private fun updatePlansVisibility() {
        if (number.length == 10 && (number.take(1).toIntOrNull() ?: 0) > 5 && operatorName.isNotEmpty()) {
            llPlansOffers.showView()
        } else {
            llPlansOffers.hideView()
        }
    }

    /**
     * result 1 builds and shows the dialog; 2 is success, 3 is failure and 4 is pending. States 2
     * to 4 only edit dialogView and dialog, which are lateinit, so state 1 must have run first.
     */
    private fun showOrderResult(result: Int, message: String) {
        when (result) {
            1 -> {
                dialog = AlertDialog.Builder(this).run {
                    dialogView = View.inflate(this@PrepaidActivity, R.layout.dialog_recharge, null)
                    setView(dialogView)
                    setCancelable(false)
                    dialogView.tvHeader.setBackgroundColor(getThemeColor())
                    dialogView.tvHeader.setTextColor(getThemeTextColor())

                    dialogView.tvOperator.text =
                        getString(R.string.recharge_for, operatorName)
                    dialogView.tvNumber.text = number
                    dialogView.tvAmount.text =
                        getString(R.string.balance, amount.toFloat())
                    // The spinner tint is the Prefs body color passed through setBrightness with
                    // factor 0.6.
                    dialogView.progressBar.indeterminateTintList =
                        ColorStateList.valueOf(
                            setBrightness(
                                Color.parseColor(Prefs.getBodyColor()),
                                0.6f
                            )
                        )

                    // Confirm (also Retry in state 3) switches the dialog to processing and sends
                    // the current number, amount, operatorName, opCode and operatorType. The
                    // buttons are hidden only when the network is available; otherwise the
                    // processing text shows but the buttons stay.
                    dialogView.btnPositive.setOnClickListener {
                        dialogView.tvHeader.text = "Order Processing"
                        dialogView.tvMsg.text = "Please wait..."
                        dialogView.ivImage.invisibleView()

                        if (isNetworkAvailable(this@PrepaidActivity, true)) {
                            val disposable = ApiClient.getService()
                                .recharge(
                                    number, amount, operatorName, opCode, operatorType
                                )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    if (it.status == 1) {
                                        // On success the same dialog changes to state 2 with the
                                        // server message.
                                        showOrderResult(2, it.msg)
                                    } else {
                                        // The failure summary is shown only when handleAppOut
                                        // returns true. Otherwise the dialog stays in its
                                        // processing state.
                                        if (handleAppOut(
                                                this@PrepaidActivity,
                                                it.isAppOut
                                            )
                                        )
                                            showOrderResult(3, it.msg)
                                    }
                                }, { ex ->
                                    ex.printStackTrace()
                                    // Any transport or parsing error is shown as pending with the
                                    // report hint instead of a failure.
                                    showOrderResult(
                                        4,
                                        "Recharge Status Pending, Please check the status from Recharge Report"
                                    )
                                })
                            compositeDisposable.add(disposable)
                            dialogView.btnPositive.invisibleView()
                            dialogView.btnNeutral.invisibleView()
                            dialogView.btnNegative.invisibleView()
                        }
                    }
                    // Clears only the number and amount fields; the input views keep their text.
                    dialogView.btnNeutral.setOnClickListener {
                        number = ""
                        amount = ""
                        dialog.dismiss()
                    }
                    // Clearing the views fires their watchers, so number is reset and the plans
                    // row hides as well; the fields are also cleared directly below.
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
                    // create() is the result of run, so dialog is assigned the built AlertDialog,
                    // which the button listeners dismiss.
                    create()
                }
                dialog.show()
            }
            2 -> {
                dialogView.tvHeader.text = "Order Summary"
                dialogView.ivImage.setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.ic_check_mark_button
                    )
                )
                dialogView.ivImage.showView()
                dialogView.tvMsg.text = message
                // Only Close is shown again in the success state; positive and neutral stay
                // hidden.
                dialogView.btnNegative.showView()

                dialogView.btnNegative.text = "Close"
            }
            3 -> {
                dialogView.tvHeader.text = "Order Summary"
                dialogView.ivImage.setImageDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.ic_cancel)
                )
                dialogView.ivImage.showView()
                dialogView.tvMsg.text = message
                // All three buttons return; Retry reuses the confirm listener from state 1 with
                // the same stored values.
                dialogView.btnPositive.showView()
                dialogView.btnNeutral.showView()
                dialogView.btnNegative.showView()

                dialogView.btnPositive.text = "Retry"
                dialogView.btnNegative.text = "Close"
            }
            4 -> {
                dialogView.tvHeader.text = "Order Summary"
                dialogView.ivImage.setImageDrawable(
                    AppCompatResources.getDrawable(this, R.drawable.ic_unknown)
                )
                dialogView.ivImage.showView()
                dialogView.tvMsg.text = message
                dialogView.btnNeutral.showView()

                dialogView.btnNeutral.text = "Check Status"
                // Replaces the neutral listener from state 1, so here it opens the recharge
                // history for this number and finishes the activity.
                dialogView.btnNeutral.setOnClickListener {
                    dialog.dismiss()
                    startActivity(
                        Intent(this, RechargeHistoryActivity::class.java)
                            .putExtra("Number", number)
                    )
                    finish()
                }
                dialogView.btnNegative.showView()

                dialogView.btnNegative.text = "Close"
            }
        }
    }
}
