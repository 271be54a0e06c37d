/*
 * Stores the passenger's profile and login state in a private SharedPreferences file. init must
 * run with a Context before any other call, or the first access to the lateinit prefs throws. Each
 * single-value setter writes one key through its own apply(). saveLoginData writes the whole login
 * record in one edit and stamps the login time. Getters return fixed defaults for keys that were
 * never written.
 */
package com.selderix.passenger

import android.content.Context
import android.content.SharedPreferences

object PassengerDataManager {

    private const val PREFS_NAME = "passenger_prefs"
    /**
     * This stays uninitialised until init runs and is reassigned on each init call.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The elvis fallback means the string getters never return null, only the default.
     */
    fun getPassengerId(): String = prefs.getString("passenger_id", "") ?: ""
    fun setPassengerId(value: String) = prefs.edit().putString("passenger_id", value).apply()

    fun getUserName(): String = prefs.getString("user_name", "") ?: ""
    fun setUserName(value: String) = prefs.edit().putString("user_name", value).apply()

    fun getPhone(): String = prefs.getString("phone", "") ?: ""
    fun setPhone(value: String) = prefs.edit().putString("phone", value).apply()

    /**
     * Rating and total outcome are stored as Float, so doubles lose precision: 4.7 reads back as
     * about 4.699999809. Before any rating is saved the value is 5.0.
     */
    fun getRating(): Double = prefs.getFloat("rating", 5.0f).toDouble()
    fun setRating(value: Double) = prefs.edit().putFloat("rating", value.toFloat()).apply()

    fun getTotalOutcome(): Double = prefs.getFloat("total_outcome", 0.0f).toDouble()
    fun setTotalOutcome(value: Double) = prefs.edit().putFloat("total_outcome", value.toFloat()).apply()

    fun getAutoConfirm(): Boolean = prefs.getBoolean("auto_confirm", false)
    fun setAutoConfirm(value: Boolean) = prefs.edit().putBoolean("auto_confirm", value).apply()

    fun getDegree(): Int = prefs.getInt("degree", 0)
    fun setDegree(value: Int) = prefs.edit().putInt("degree", value).apply()

    /**
     * The default here is the string "0", not an empty string, which matches the default of the
     * saveLoginData parameter.
     */
    fun getValidDatetime(): String = prefs.getString("valid_datetime", "0") ?: "0"
    fun setValidDatetime(value: String) = prefs.edit().putString("valid_datetime", value).apply()

    fun getVerificationCode(): String = prefs.getString("verification_code", "") ?: ""
    fun setVerificationCode(value: String) = prefs.edit().putString("verification_code", value).apply()

    /**
     * Holds epoch milliseconds written by saveLoginData, or 0 if no login has been saved.
     */
    fun getLastLoginTime(): Long = prefs.getLong("last_login_time", 0)
    fun setLastLoginTime(value: Long) = prefs.edit().putLong("last_login_time", value).apply()
    
    // 退出登录状态标记
    fun isLoggedOut(): Boolean = prefs.getBoolean("is_logged_out", false)
    fun setLoggedOut(value: Boolean) = prefs.edit().putBoolean("is_logged_out", value).apply()

    fun saveLoginData(
        passengerId: String,
        userName: String,
        phone: String,
        rating: Double,
        totalOutcome: Double,
        autoConfirm: Boolean,
        verificationCode: String,
        degree: Int = 0,
        validDatetime: String = "0"
    ) {
        // All keys are applied together in one edit, so other readers see the whole login record
        // at once. The logged-out flag is reset to false here.
        prefs.edit().apply {
            putString("passenger_id", passengerId)
            putString("user_name", userName)
            putString("phone", phone)
            putFloat("rating", rating.toFloat())
            putFloat("total_outcome", totalOutcome.toFloat())
            putBoolean("auto_confirm", autoConfirm)
            putInt("degree", degree)
            putString("valid_datetime", validDatetime)
            putString("verification_code", verificationCode)
            // The login time comes from the device clock when this runs, not from any caller
            // value.
            putLong("last_login_time", System.currentTimeMillis())
            putBoolean("is_logged_out", false)
        }.apply()
    }

    /**
     * This removes every key, including is_logged_out, so isLoggedOut returns false again and all
     * getters return their defaults.
     */
    fun clear() = prefs.edit().clear().apply()
}
