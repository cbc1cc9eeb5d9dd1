/*
 * Gathers helpers the screens call: a cached Configuration, fixed choice lists, network and
 * session checks, alerts and toasts, view shortcuts, and theme colours. Theme helpers parse the
 * body colour from Prefs on every call and blend it towards black or white, so a stored colour
 * change shows on the next screen that applies it. handleAppOut takes the signed-out flag of a
 * server answer; when it is set, it clears the stored token and restarts at sign-in.
 */
package com.jj.recharge.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.jj.recharge.activities.LoginActivity
import com.jj.recharge.models.Configuration
import com.jj.recharge.models.Roles
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The only value shows a long toast.
 */
enum class ToastType(val duration: Int) { ERROR(Toast.LENGTH_LONG) }

/** Shared helpers of the screens: session, network, theme colours, views and dialogs. */
object AppUtils {
    /**
     * Held in memory only, so it is gone when the process ends.
     */
    private var configuration: Configuration? = null

    /**
     * Throws NullPointerException until setConfiguration has stored a non-null value.
     */
    @JvmStatic fun getConfiguration() = configuration!!
    @JvmStatic fun setConfiguration(configuration: Configuration?) { this.configuration = configuration }

    /**
     * Builds a new list on each call; the key is the code stored under ROLE.
     */
    @JvmStatic fun getRoles() = listOf(Roles("RT", "Retailer", "Retailer"), Roles("DT", "Distributor", "Distributor"))
    val zoneList = listOf("Andhra Pradesh", "Bihar", "Delhi NCR", "Karnataka", "Maharashtra", "Mumbai", "Tamil Nadu")
    val typeList = listOf("Full Talktime", "Top Up", "Data", "Unlimited", "Combo", "SMS", "Roaming", "ISD", "Validity", "Best Offer")
    val statusList = listOf("Success", "Pending", "Failure", "Rollback")
    val modeList = listOf("Cash", "NEFT", "IMPS", "RTGS", "UPI", "Cheque")
    val packList = listOf("Monthly Pack", "Quarterly Pack", "Half Yearly Pack", "Yearly Pack")

    @JvmStatic fun isNetworkAvailable(activity: Activity, showDialog: Boolean): Boolean {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null without any network, which counts as not connected.
        val connected = manager.activeNetworkInfo?.isConnected == true
        // With showDialog false the check is silent.
        if (!connected && showDialog) showAlert(activity, "No internet connection", {})
        return connected
    }

    /** Ends the session and returns to sign-in when the server says so; otherwise whether to go on. */
    @JvmStatic fun handleAppOut(activity: Activity, isAppOut: Boolean): Boolean {
        // Returning false tells the caller to stop handling that answer.
        if (!isAppOut) return true
        // Only the login flag and token change; the user name, password and other keys stay
        // stored, and getToken returns empty from now on.
        Prefs.getPreferences().edit().putBoolean("is_user_login_to_classified", false).remove("SECURITY_TOKEN").apply()
        // NEW_TASK with CLEAR_TASK drops the back stack, so Back cannot return to screens of the
        // ended session.
        activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
        return false
    }

    @JvmStatic fun handleError(throwable: Throwable, activity: Activity) {
        throwable.printStackTrace()
        showAlert(activity, "Error in connection", {})
    }

    @JvmStatic fun showAlert(activity: Activity, message: String, action: () -> Unit) {
        // No dialog is shown for an activity that is already finishing, such as right after
        // handleAppOut.
        if (activity.isFinishing) return
        // Not cancelable, so only OK closes it, and the action runs exactly then.
        AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> action() }.show()
    }

    /**
     * Pressing OK closes the current screen.
     */
    @JvmStatic fun showAppDisabled(activity: Activity) =
        showAlert(activity, "This app is disabled for your account. Please contact support.") { activity.finish() }

    @JvmStatic fun showToast(context: Context, message: String, type: ToastType) = Toast.makeText(context, message, type.duration).show()

    @JvmStatic fun View.showView() { visibility = View.VISIBLE }
    @JvmStatic fun View.hideView() { visibility = View.GONE }
    @JvmStatic fun View.invisibleView() { visibility = View.INVISIBLE }

    /**
     * The action receives the whole text after every change, not just the edited part.
     */
    @JvmStatic fun TextView.afterTextChanged(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s.toString())
    })

    @JvmStatic fun hideKeyboard(activity: Activity) {
        // Without a focused view it uses a new, unattached View, whose window token is null.
        val view = activity.currentFocus ?: View(activity)
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Creates a new SimpleDateFormat on each call, in the default locale and time zone, so no
     * instance is shared between threads.
     */
    @JvmStatic fun formatDate(millis: Long, pattern: String): String = SimpleDateFormat(pattern).format(Date(millis))

    /**
     * Color.parseColor throws IllegalArgumentException for a stored string it cannot read. Until a
     * colour is stored, #1E88E5 is used.
     */
    @JvmStatic fun getThemeColor() = Color.parseColor(Prefs.getBodyColor())
    @JvmStatic fun getThemeTextColor() = Color.parseColor(Prefs.getTextColor())
    @JvmStatic fun getButtonTintList(): ColorStateList = ColorStateList.valueOf(getThemeColor())

    /** The colour moved towards black by factor (0..1). */
    @JvmStatic fun darkenColor(color: Int, factor: Float) = blend(color, Color.BLACK, factor)
    /** The colour moved towards white by factor (0..1). */
    @JvmStatic fun setBrightness(color: Int, factor: Float) = blend(color, Color.WHITE, factor)
    /**
     * factor sets the alpha: 0.5 gives 127, so the colour shows at half strength.
     */
    @JvmStatic fun alphaColor(color: Int, factor: Float) = Color.argb((255 * factor).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    private fun blend(color: Int, to: Int, factor: Float): Int {
        // Moves each channel linearly and truncates. Red 200 towards black at 0.2 gives 160; blue
        // 100 towards white at 0.2 gives 131. Color.rgb makes the result opaque.
        fun part(from: Int, target: Int) = (from + (target - from) * factor).toInt()
        return Color.rgb(part(Color.red(color), Color.red(to)), part(Color.green(color), Color.green(to)), part(Color.blue(color), Color.blue(to)))
    }

    /** Status bar and action bar in the theme colour. */
    @JvmStatic fun applyTheme(activity: Activity) {
        // The status bar is 20% darker than the action bar. With the default #1E88E5 (30, 136,
        // 229) it becomes (24, 108, 183).
        activity.window.statusBarColor = darkenColor(getThemeColor(), 0.2f)
        (activity as? AppCompatActivity)?.supportActionBar?.setBackgroundDrawable(ColorDrawable(getThemeColor()))
    }

    /** Box outline and hint in the theme colour, darkened by factor. */
    @JvmStatic fun tintInputLayout(inputLayout: TextInputLayout, factor: Float) {
        // A factor of 0 keeps the theme colour unchanged.
        val color = darkenColor(getThemeColor(), factor)
        inputLayout.boxStrokeColor = color
        inputLayout.hintTextColor = ColorStateList.valueOf(color)
    }

    /** Fetches the image off the main thread; an empty url leaves the view as it is. */
    @JvmStatic fun loadImage(imageView: ImageView, url: String) {
        // Returns early on an empty url, since no URL can be built from it.
        if (url.isEmpty()) return
        // A failed download, or a stream BitmapFactory cannot decode (null, which RxJava 2 turns
        // into an error), only prints the stack trace and leaves the view as it was.
        Observable.fromCallable { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ imageView.setImageBitmap(it) }, { it.printStackTrace() })
    }
}
