package com.jj.recharge.activities

import android.app.Dialog
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.jj.recharge.utils.PermissionManager
import io.reactivex.disposables.CompositeDisposable

/** What every screen but Splash shares: its title, a loader, its requests and the location permission. */
open class BaseActivity : AppCompatActivity() {
    val compositeDisposable = CompositeDisposable()
    private var loader: Dialog? = null

    fun setToolbarTitle(@StringRes title: Int) = setTitle(title)

    fun showLoader() {
        if (loader == null) loader = Dialog(this).apply {
            setContentView(ProgressBar(this@BaseActivity))
            setCancelable(false)
        }
        loader?.show()
    }

    fun hideLoader() {
        loader?.dismiss()
    }

    open fun requestLocation() {}

    fun permissionHelper() = PermissionManager()

    /** Tells why the permission is needed; with request, asks for it again after OK. */
    fun showPermissionDialog(@StringRes message: Int, request: Boolean) {
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> if (request) requestLocation() }.show()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        hideLoader()
        super.onDestroy()
    }
}
