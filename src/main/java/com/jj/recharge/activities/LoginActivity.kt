/*
 * Signs a user in with an id, password and a role picked from a bottom sheet, then loads the app
 * configuration and opens MainActivity. The login button validates the fields, resets loginStep to
 * 0 and calls doLogin, which posts the credentials together with deviceOrOtp and loginStep. When
 * the server reports the account as not verified, doLogin opens a non-cancelable OTP dialog whose
 * submit button switches to step 1 and calls doLogin again, so one method serves both steps
 * through fields shared with the UI handlers. On a verified response the user details and token go
 * to Prefs, the OTP dialog is closed through onDismiss, and a second request fetches the
 * configuration before navigation. Location permission is requested or explained from onCreate.
 */
package com.jj.recharge.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.jj.recharge.models.Configuration
import com.jj.recharge.models.Login
import com.jj.recharge.models.Roles
import com.jj.recharge.adapters.RoleAdapter
import com.jj.recharge.network.ApiClient
import com.jj.recharge.utils.AppUtils
import com.jj.recharge.utils.AppUtils.afterTextChanged
import com.jj.recharge.utils.AppUtils.hideView
import com.jj.recharge.utils.AppUtils.showView
import com.jj.recharge.utils.PermissionManager
import com.jj.recharge.utils.Prefs
import com.recharge.jj.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Keeps the login form state in mutable fields so the click handlers, the OTP dialog and the
 * response callbacks of doLogin all read and write the same values.
 */
class LoginActivity : BaseActivity() {

    /**
     * 0 for the credential request and 1 for the OTP request; this file sets it to 0 before each
     * validated login press and to 1 only in the OTP submit handler, after otpView has been
     * assigned, which is why the step-1 branches can use otpView.
     */
    var loginStep = 0
    /**
     * Captured from the form on the login press and reused unchanged when the OTP step calls
     * doLogin again, as is password.
     */
    var username: String = ""
    var password: String = ""
    /**
     * Value of the chosen role, sent to both login and getConfiguration; it stays empty until a
     * role is picked, which blocks validation.
     */
    var roleValue: String = ""
    /**
     * Reassigned each time an OTP dialog is built; read in the step-1 failure paths to show the
     * server message and hide the dialog's progress frame.
     */
    lateinit var otpView :View
    /**
     * Closes the current OTP dialog once one has been shown; before that it does nothing, so the
     * success path can call it whether or not an OTP was asked for.
     */
    var onDismiss: () -> Unit = {}
    var deviceOrOtp: String = ""

    val permissionManager: PermissionManager = PermissionManager()
    /**
     * Asks for location with an empty callback; the outcome only reaches this activity through
     * onRequestPermissionsResult.
     */
    override fun requestLocation() {
        permissionManager.request(this,
            PermissionManager.LOCATION,
            { }
        )

    }

    /**
     * Sends one login request for the current loginStep; showProgress is true from the login
     * button and false from OTP submit, where the dialog shows its own progress frame, though
     * hideLoader runs after either.
     */
    fun doLogin(showProgress: Boolean) {

        // Without a connection nothing is sent and all fields keep their values.
        if (AppUtils.isNetworkAvailable(this, true)) {


            // deviceOrOtp carries the device id on step 0 and the OTP on step 1. Step 0 always
            // fills it with ANDROID_ID, so an OTP from an earlier dialog is not sent as the device.
            if (loginStep == 0) {
                deviceOrOtp = Settings.Secure.getString(
                    contentResolver, Settings.Secure.ANDROID_ID
                )
            }




            // Prefs.getToken() is sent with every attempt; work runs on io and results arrive on
            // the main thread, so the callbacks touch views directly.
            val disposable = ApiClient.getService().login(
                username,
                password,
                roleValue,
                deviceOrOtp,
                loginStep,
                Prefs.getToken()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { if (showProgress) showLoader() }
                .doFinally { hideLoader() }
                .subscribe({ response: Login ->

                    if (response.status == 1) {

                        // isVerified false means the server wants an OTP before it will accept the
                        // login.
                        if (response.isVerified) {

                            // The chained == is evaluated left to right, so this compares
                            // (isWhiteLabel == 1) with the stored flag: 1 with Prefs true gives
                            // true == true and proceeds, while 0 with Prefs true gives false ==
                            // true and shows "Invalid Login".
                            if (response.isWhiteLabel == 1 == Prefs.isWhiteLabel()) {

                                Prefs.getPreferences()
                                    .edit()
                                    .putBoolean("is_user_login_to_classified", true).apply()

                                // Blank values are skipped here and for name, member id and
                                // mobile, so an earlier stored value is kept rather than replaced
                                // with an empty one.
                                if (username.isNotBlank()) {
                                    Prefs.getPreferences().edit().putString("USERNAME", username).apply()
                                }


                                // The password is stored with no blank check, unlike the fields
                                // around it.
                                Prefs.savePassword(password)


                                if (response.name.isNotBlank()) {
                                    Prefs.getPreferences().edit().putString("NAME", response.name).apply()

                                }

                                if (response.memberID.isNotBlank()) {
                                    Prefs.getPreferences().edit().putString("MEMBER_ID", response.memberID).apply()

                                }


                                if (response.mobile.isNotBlank()) {
                                    Prefs.getPreferences().edit().putString("MOBILE", response.mobile).apply()
                                }


                                Prefs.saveCompanyNews(response.companyNews)

                                // Here we store security token
                                Prefs.getPreferences()
                                    .edit()
                                    .putString("SECURITY_TOKEN", response.ac).apply()

                                // Dismisses the OTP dialog when this success came from step 1; on
                                // a direct step-0 success it runs whatever lambda onDismiss
                                // currently holds.
                                onDismiss()

                                // If the network has dropped by now, the login data is already
                                // saved but no configuration is fetched and the screen stays open.
                                if (AppUtils.isNetworkAvailable(this, true)) {


                                    // Uses the same roleValue as the login request, so the
                                    // configuration matches the signed-in role.
                                    val disposable: Disposable = ApiClient.getService()
                                        .getConfiguration(role = roleValue)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnSubscribe { showLoader() }
                                        .doFinally { hideLoader() }
                                        .subscribe({ jsonElement: JsonElement ->

                                            AppUtils.setConfiguration(
                                                Gson().fromJson(
                                                    jsonElement,
                                                    Configuration::class.java
                                                )
                                            )
                                            // Only a response with status 1 replaces the cached
                                            // configuration JSON; any other status falls back to
                                            // the copy saved in Prefs by an earlier successful
                                            // load.
                                            if (AppUtils.getConfiguration().status == 1) {
                                                Prefs.setConfig(jsonElement.toString())
                                            } else {
                                                // Re-parses the cached JSON so
                                                // AppUtils.getConfiguration() below reads the last
                                                // stored configuration instead of the rejected one.
                                                AppUtils.setConfiguration(Gson().fromJson(Prefs.getConfig(), Configuration::class.java))
                                            }

                                            // bgImg is read after the fallback, so it comes from
                                            // whichever configuration is now set.
                                            Prefs.setBgImage(
                                                AppUtils.getConfiguration().bgImg
                                            )
                                            startActivity(
                                                Intent(
                                                    this@LoginActivity,
                                                    MainActivity::class.java
                                                )
                                            )

                                            // Finishing after starting MainActivity takes the
                                            // login screen off the back stack.
                                            finish()

                                        }, { error: Throwable ->
                                            // error handling code
                                            AppUtils.setConfiguration(Gson().fromJson(Prefs.getConfig(), Configuration::class.java))
                                            // On a failed configuration call the cached config is
                                            // restored, but the user stays on the login screen
                                            // with the login data already stored.
                                            AppUtils.handleError(error, this)
                                        })

                                    // Tracked with the activity's other subscriptions in
                                    // compositeDisposable.
                                    compositeDisposable.add(disposable)
                                }
                            } else {
                                // Shown when the white-label flags disagree; nothing from the
                                // response has been stored at this point.
                                AppUtils.showAlert(this, "Invalid Login", { })
                            }
                        } else {

                            // A new dialog and view are built on every unverified response;
                            // otpView and onDismiss then point at the newest one.
                            val dialogBuilder =
                                AlertDialog.Builder(this)

                             otpView =
                                View.inflate(this, R.layout.dialog_otp, null)
                            dialogBuilder.setView(otpView)
                            val tilOtp =
                                otpView.findViewById<TextInputLayout>(R.id.tilOtp)
                            AppUtils.tintInputLayout(tilOtp, 0.2f)


                            // Clears the OTP error once something is typed; emptying the field
                            // again does not bring it back.
                            otpView.findViewById<TextInputEditText>(R.id.etOTP)
                                .afterTextChanged {
                                if (it.isNotEmpty()) {
                                    otpView.findViewById<TextInputLayout>(R.id.tilOtp).isErrorEnabled = false
                                }
                            }


                            // Handling click of submit button
                            otpView.findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener {

                                // Hides the keyboard first so it does not cover the error text or
                                // the progress frame.
                                val inputMethodManager =
                                    getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                                inputMethodManager.hideSoftInputFromWindow(
                                        otpView.findViewById<TextInputEditText>(R.id.etOTP).windowToken,
                                    InputMethodManager.HIDE_NOT_ALWAYS
                                )


                                // An empty OTP never reaches the server; it only sets the field
                                // error.
                                if (otpView.findViewById<TextInputEditText>(R.id.etOTP).text.toString()
                                        .isNotEmpty()
                                ) {

                                    // The typed code replaces the device id for the step-1
                                    // request.
                                    deviceOrOtp =
                                        otpView.findViewById<TextInputEditText>(R.id.etOTP).text.toString()

                                    // Must be set before doLogin so the request and its callbacks
                                    // treat this as the OTP step.
                                    loginStep = 1

                                    // The progress colour is the theme colour passed through
                                    // AppUtils.darkenColor with 0.3f, where the login button uses
                                    // 0.2f.
                                    otpView.findViewById<ProgressBar>(R.id.progressBar1).indeterminateTintList =
                                        ColorStateList.valueOf(
                                            AppUtils.darkenColor(
                                                AppUtils.getThemeColor(),
                                                0.3f
                                            )
                                        )
                                    // Stays visible until a step-1 failure hides it or a
                                    // successful login dismisses the dialog.
                                    otpView.findViewById<FrameLayout>(R.id.progress1).showView()

                                    // false keeps the full-screen loader hidden while the dialog
                                    // shows its own progress.
                                    doLogin(false)
                                } else {
                                    otpView.findViewById<TextInputLayout>(R.id.tilOtp)
                                        .error =
                                        "Please enter otp"
                                }


                            }
                            // Handling click of close button
                            otpView.findViewById<MaterialButton>(R.id.btnClose).setOnClickListener {
                                // Runs whatever onDismiss holds at click time, which by then is
                                // this dialog's dismiss.
                                onDismiss()
                            }
                            // Back presses and outside taps do not close it; only the close button
                            // or a successful login do.
                            dialogBuilder.setCancelable(false)
                            val otpDialog: AlertDialog = dialogBuilder.create()
                            otpDialog.show()

                            // Set after show() and after the close listener; the listener reads
                            // onDismiss when clicked, so it still gets this lambda.
                            onDismiss = { otpDialog.dismiss() }


                        }


                    } else {
                        // For otp request
                        if (loginStep == 1) {
                            // Step-1 rejections show the server message on the OTP field and leave
                            // the dialog open for another try.
                            otpView.findViewById<TextInputLayout>(R.id.tilOtp)
                                .error =
                                response.msg

                            otpView.findViewById<FrameLayout>(R.id.progress1).hideView()


                        } else {
                            // Step-0 rejections appear as an alert over the login form.
                            AppUtils.showAlert(this, response.msg, { })
                        }

                    }

                }, { error ->
                    // error handling code
                    if (loginStep == 1) otpView.findViewById<FrameLayout>(R.id.progress1).hideView()
                    // At step 1 the dialog's progress frame is hidden first, so a failed request
                    // leaves the OTP dialog usable again.
                    AppUtils.handleError(error, this)
                })






            // Tracked with the activity's other subscriptions in compositeDisposable.
            compositeDisposable.add(disposable)

        }

    }

    /**
     * Builds the form, wires validation, the role picker and the login button, then checks
     * location permission.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setToolbarTitle(R.string.signin)
        AppUtils.applyTheme(this)


        // Each input layout is tinted with 0.2f, the same value used for the OTP field.
        AppUtils.tintInputLayout(
            findViewById<TextInputLayout>(R.id.tilUser),
            0.2f
        )

        AppUtils.tintInputLayout(
            findViewById<TextInputLayout>(R.id.tilPass),
            0.2f
        )

        AppUtils.tintInputLayout(
            findViewById<TextInputLayout>(R.id.tilRole),
            0.2f
        )


        findViewById<FloatingActionButton>(R.id.fabLogin).backgroundTintList =
            ColorStateList.valueOf(AppUtils.darkenColor(AppUtils.getThemeColor(), 0.2f))


        // Each press re-reads the fields and restarts from step 0, so a fresh attempt always
        // begins with the device id.
        findViewById<FloatingActionButton>(R.id.fabLogin).setOnClickListener {
            AppUtils.hideKeyboard(this)
            username = findViewById<TextInputEditText>(R.id.etUser).text.toString()
            password = findViewById<TextInputEditText>(R.id.etPass).text.toString()

            var validated = false

            // Without network no field is checked and validated stays false, so nothing is sent.
            if (AppUtils.isNetworkAvailable(this, true)) {
                // Checks run in order and only the first missing field gets an error; for example,
                // an empty user id and password shows only "Please enter user id".
                if (username.isEmpty()) {

                    findViewById<TextInputLayout>(R.id.tilUser).error = "Please enter user id"

                } else if (password.isEmpty()) {

                    findViewById<TextInputLayout>(R.id.tilPass).error = "Please enter password"

                } else if (roleValue.isEmpty()) {
                    findViewById<TextInputLayout>(R.id.tilRole).error = "Please select role"

                } else {
                    validated = true
                }
            }

            if (validated) {
                loginStep = 0
                doLogin(true)
            }


        }


        // Not focusable so no keyboard opens; taps reach the click listener that shows the role
        // sheet.
        findViewById<AutoCompleteTextView>(R.id.etRole).isFocusable = false
        findViewById<AutoCompleteTextView>(R.id.etRole).isClickable = true
        // Set up the BottomSheetDialog

        val bottomSheetDialog = BottomSheetDialog(this)
        // The sheet is inflated once here and reused for every show.
        val bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet, null)
        bottomSheetDialog.setContentView(bottomSheetView)
        val rvBottomSheet = bottomSheetView.findViewById<RecyclerView>(R.id.rvBottomSheet)

        // Only the first role from AppUtils.getRoles() is offered; an empty list leaves the sheet
        // empty and roleValue unset, so validation stops at "Please select role".
        val roles = AppUtils.getRoles().take(1).toList()
        // Set up the adapter and layout manager for the RecyclerView

        val adapter = RoleAdapter(roles) {

            // The clicked view's tag holds the row position, used as an index into the same list
            // handed to the adapter.
            val item: Roles = roles[it.tag as Int]

            // Only a non-blank key is written under "ROLE"; roleValue is updated either way.
            if (item.key.isNotBlank()) {
                Prefs.getPreferences().edit().putString("ROLE", item.key).apply()

            }
            roleValue = item.value
            // Setting the text fires the role afterTextChanged listener below, which clears the
            // role error.
            findViewById<AutoCompleteTextView>(R.id.etRole).setText(item.name)

            bottomSheetDialog.dismiss()
        }
        rvBottomSheet.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        rvBottomSheet.adapter = adapter

        // Show the BottomSheetDialog when the AutoCompleteTextView is clicked

        findViewById<AutoCompleteTextView>(R.id.etRole).setOnClickListener {
            bottomSheetDialog.show()
        }


        // The end icon opens the same sheet as tapping the field.
        findViewById<TextInputLayout>(R.id.tilRole).setEndIconOnClickListener {
            bottomSheetDialog.show()
        }

        // On Change event for Login edittext


        findViewById<TextInputEditText>(R.id.etUser).afterTextChanged {
            // Errors clear as soon as input is non-empty; they are set again only by the next
            // login press.
            if (it.isNotEmpty()) {
                findViewById<TextInputLayout>(R.id.tilUser).isErrorEnabled = false
            }

        }

        findViewById<TextInputEditText>(R.id.etPass).afterTextChanged {
            if (it.isNotEmpty()) {

                findViewById<TextInputLayout>(R.id.tilPass).isErrorEnabled = false


            }

        }

        // On Change event for role edittext

        findViewById<AutoCompleteTextView>(R.id.etRole).afterTextChanged {
            if (it.isNotEmpty()) {
                findViewById<TextInputLayout>(R.id.tilRole).isErrorEnabled = false

            }

        }


        // On Change event ends here

        // handling permission

        // Perform permission checks
        val permissionState = permissionHelper().locationState(this)

        // 0: request location, 1: show the location permission message
        if (permissionState == 0) {
            requestLocation()
        }
        // Any other permission state triggers neither a request nor a message.
        if (permissionState == 1) {
            showPermissionDialog(R.string.msg_permission_location, true)
        }


    }

    /**
     * permissionManager handles results for its own requests; a null return means it did not claim
     * them, so they are passed to the base class.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val permissionResult = permissionManager.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
        if (permissionResult == null) {
            // Handle the case when permissionResult is null
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
