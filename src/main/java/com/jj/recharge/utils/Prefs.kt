/*
 * Wraps one private SharedPreferences file holding the session, sign-in details, branding and
 * server URLs, each under its own key. init must run first, as App.onCreate does, because every
 * accessor reaches the lateinit context and throws before it is set. Strings read back as an empty
 * string when absent, unless a default is given. Writes use apply, so they are saved in the
 * background.
 */
package com.jj.recharge.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.Locale

/** The app's stored values: one key each. */
@SuppressLint("HardwareIds")
object Prefs {
    /**
     * Set once by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * Keeps the application context, so no activity is held here.
     */
    @JvmStatic fun init(context: Context) { this.context = context.applicationContext }

    @JvmStatic fun getPreferences(): SharedPreferences = context.getSharedPreferences("jj_recharge", Context.MODE_PRIVATE)

    /**
     * Storing null through put removes the key, because SharedPreferences treats a null string as
     * removal, so a later get returns the default again.
     */
    private fun get(key: String, default: String = "") = getPreferences().getString(key, default) ?: default
    private fun put(key: String, value: String?) = getPreferences().edit().putString(key, value).apply()

    @JvmStatic fun getRoleKey() = get("ROLE")
    @JvmStatic fun getUserName() = get("USERNAME")
    @JvmStatic fun getUserId() = get("MEMBER_ID")
    @JvmStatic fun getToken() = get("SECURITY_TOKEN")
    @JvmStatic fun getPassword() = get("PASSWORD")
    @JvmStatic fun savePassword(value: String) = put("PASSWORD", value)
    @JvmStatic fun saveCompanyNews(value: String?) = put("COMPANY_NEWS", value)
    @JvmStatic fun getMobile() = get("MOBILE")
    @JvmStatic fun setMobile(value: String?) = put("MOBILE", value)
    @JvmStatic fun setEmail(value: String?) = put("EMAIL", value)
    @JvmStatic fun setCompanyName(value: String?) = put("COMPANY_NAME", value)
    @JvmStatic fun getLogo() = get("LOGO")
    @JvmStatic fun setLogo(value: String?) = put("LOGO", value)
    @JvmStatic fun setBgImage(value: String?) = put("BACKGROUND", value)
    /**
     * The theme colour AppUtils uses until a body colour is stored.
     */
    @JvmStatic fun getBodyColor() = get("BODY_COLOR", "#1E88E5")
    @JvmStatic fun setBodyColor(value: String) = put("BODY_COLOR", value)
    @JvmStatic fun getTextColor() = get("TEXT_COLOR", "#FFFFFF")
    @JvmStatic fun setTextColor(value: String) = put("TEXT_COLOR", value)
    @JvmStatic fun setBgColor(value: String) = put("BG_COLOR", value)
    @JvmStatic fun setBgTextColor(value: String) = put("BG_TEXT_COLOR", value)
    @JvmStatic fun getConfig() = get("CONFIG")
    @JvmStatic fun setConfig(value: String) = put("CONFIG", value)
    @JvmStatic fun getServiceUrl() = get("SERVICE_URL")
    @JvmStatic fun setServiceUrl(value: String) = put("SERVICE_URL", value)
    @JvmStatic fun getBbpsUrl() = get("BBPS_URL")
    @JvmStatic fun setBbpsUrl(value: String) = put("BBPS_URL", value)
    /**
     * White-label is stored as a Boolean and defaults to false.
     */
    @JvmStatic fun isWhiteLabel() = getPreferences().getBoolean("WHITE_LABEL", false)
    @JvmStatic fun setWhiteLabel(value: Boolean) = getPreferences().edit().putBoolean("WHITE_LABEL", value).apply()
    @JvmStatic fun setPopupShown(value: Boolean) = getPreferences().edit().putBoolean("POPUP_SHOWN", value).apply()

    /**
     * The Android ID is read fresh each time; null becomes an empty string.
     */
    @JvmStatic fun getDeviceId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    /**
     * versionName of the app's own package, or an empty string when it has none.
     */
    @JvmStatic fun getAppVersion(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    /**
     * The language code of the default locale, such as "en".
     */
    @JvmStatic fun getLanguageCode(): String = Locale.getDefault().language
}
