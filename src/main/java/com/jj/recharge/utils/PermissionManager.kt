package com.jj.recharge.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Asks for runtime permissions and claims the answers to its own requests. */
class PermissionManager {
    private var onGranted: () -> Unit = {}

    fun request(activity: Activity, permissions: Array<String>, onGranted: () -> Unit) {
        this.onGranted = onGranted
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
    }

    /** Whether all were granted, or null for a request that is not this manager's. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean? {
        if (requestCode != REQUEST_CODE) return null
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (granted) onGranted()
        return granted
    }

    /** 0: to be requested, 1: refused before, so the reason is shown first, 2: granted. */
    fun locationState(activity: Activity): Int = when {
        LOCATION.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED } -> 2
        ActivityCompat.shouldShowRequestPermissionRationale(activity, LOCATION[0]) -> 1
        else -> 0
    }

    companion object {
        const val REQUEST_CODE = 7
        @JvmField val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
