/*
 * Shows the signed-in passenger's profile and lets them change the auto-confirm setting, log out,
 * or request account deletion. onViewCreated reads each value from the arguments built by
 * newInstance and falls back to PassengerDataManager for any that are missing, then updateUI
 * writes them to the views. The switch listener and updateAutoConfirm share the autoConfirm and
 * isUpdatingAutoConfirm fields, which lets a failed server update roll back both the switch and
 * the stored value. Logout and deletion both end by setting is_logged_out in the user_prefs
 * preferences and opening LoginActivity on a fresh task.
 */
package com.selderix.passenger

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.json.JSONObject

class ProfileFragment : Fragment() {

    private lateinit var nameTextView: TextView
    private lateinit var phoneTextView: TextView
    private lateinit var ratingTextView: TextView
    private lateinit var degreeTextView: TextView
    private lateinit var validDatetimeTextView: TextView
    private lateinit var totalOutcomeTextView: TextView
    private lateinit var autoConfirmSwitch: Switch
    private lateinit var logoutButton: Button
    private lateinit var deleteAccountButton: Button
    /**
     * True from the start of an auto-confirm request until its callback runs on the UI thread;
     * while it is set, the switch listener refuses new toggles.
     */
    private var isUpdatingAutoConfirm = false

    /**
     * "-1" means no user id is known, and an empty saved id also becomes "-1". In that case
     * updateAutoConfirm and deleteAccount return at once and logout skips the server call.
     */
    private var userId: String = "-1"
    private var userName: String = ""
    private var phone: String = ""
    private var rating: Double = 5.0
    private var totalOutcome: Double = 0.0
    private var autoConfirm: Boolean = false
    private var degree: Int = 0  // 0=免费, 1=月卡
    private var validDatetime: String = "0"  // 会员有效期

    companion object {
        /**
         * Only non-null arguments are stored, so each omitted value is absent from the bundle and
         * onViewCreated falls back to PassengerDataManager for it; for example, newInstance(rating
         * = 4.5) yields a bundle holding only the rating key.
         */
        fun newInstance(
            userId: String? = null,
            userName: String? = null,
            phone: String? = null,
            rating: Double? = null,
            totalOutcome: Double? = null,
            autoConfirm: Boolean? = null,
            degree: Int? = null,
            validDatetime: String? = null
        ): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            userId?.let { args.putString("user_id", it) }
            userName?.let { args.putString("user_name", it) }
            phone?.let { args.putString("phone", it) }
            rating?.let { args.putDouble("rating", it) }
            totalOutcome?.let { args.putDouble("total_outcome", it) }
            autoConfirm?.let { args.putBoolean("auto_confirm", it) }
            degree?.let { args.putInt("degree", it) }
            validDatetime?.let { args.putString("valid_datetime", it) }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.passenger_fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns before any view lookup when the fragment is not attached, which leaves the
        // lateinit views unset; updateUI checks for that.
        if (!isAdded) {
            return
        }

        nameTextView = view.findViewById(R.id.nameTextView)
        phoneTextView = view.findViewById(R.id.phoneTextView)
        ratingTextView = view.findViewById(R.id.ratingTextView)
        degreeTextView = view.findViewById(R.id.degreeTextView)
        validDatetimeTextView = view.findViewById(R.id.validDatetimeTextView)
        totalOutcomeTextView = view.findViewById(R.id.totalOutcomeTextView)
        autoConfirmSwitch = view.findViewById(R.id.autoConfirmSwitch)
        logoutButton = view.findViewById(R.id.logoutButton)
        deleteAccountButton = view.findViewById(R.id.deleteAccountButton)

        // 1. 优先读取参数，缺失时使用PassengerDataManager兜底
        userId = arguments?.getString("user_id")
            ?: PassengerDataManager.getPassengerId().let { savedId -> if (savedId.isNotEmpty()) savedId else "-1" }
        userName = arguments?.getString("user_name") ?: PassengerDataManager.getUserName()
        phone = arguments?.getString("phone") ?: PassengerDataManager.getPhone()
        // The number and switch getters answer 0/false for a missing key, so only a key that is
        // present is read.
        rating = arguments?.takeIf { it.containsKey("rating") }?.getDouble("rating") ?: PassengerDataManager.getRating()
        totalOutcome = arguments?.takeIf { it.containsKey("total_outcome") }?.getDouble("total_outcome") ?: PassengerDataManager.getTotalOutcome()
        autoConfirm = arguments?.takeIf { it.containsKey("auto_confirm") }?.getBoolean("auto_confirm") ?: PassengerDataManager.getAutoConfirm()
        degree = arguments?.takeIf { it.containsKey("degree") }?.getInt("degree") ?: PassengerDataManager.getDegree()
        validDatetime = arguments?.getString("valid_datetime") ?: PassengerDataManager.getValidDatetime()

        // 2. 填充UI
        updateUI()

        // 3. 监听自动确认开关（乘客端逻辑）
        autoConfirmSwitch.setOnCheckedChangeListener { _, isChecked ->
            // A toggle is undone while an earlier update is still pending, so only one settings
            // request is in flight at a time and the switch keeps showing the stored value.
            if (isUpdatingAutoConfirm) { autoConfirmSwitch.isChecked = autoConfirm; return@setOnCheckedChangeListener }
            // The listener is attached only after updateUI has set the switch, so the initial fill
            // sends no request. The field is updated before the request, so a toggle rejected
            // while this request is pending snaps back to the new value.
            autoConfirm = isChecked
            updateAutoConfirm(isChecked)
        }

        // 4. 监听登出按钮
        logoutButton.setOnClickListener {
            logout()
        }

        // 5. 监听注销按钮
        deleteAccountButton.setOnClickListener {
            // Deletion runs only from the confirming button; the cancel button's empty handler
            // just closes the dialog.
            AlertDialog.Builder(requireContext())
                .setTitle("确认注销账号")
                .setMessage("注销后您的所有数据将被标记删除，30天后永久清除。确定要继续吗？")
                .setPositiveButton("确认注销") { _, _ ->
                    deleteAccount()
                }
                .setNegativeButton("取消") { _, _ -> }
                .show()
        }
    }

    /**
     * 更新UI显示
     */
    private fun updateUI() {
        // Does nothing when onViewCreated returned early before the views were bound.
        if (!::nameTextView.isInitialized) return
        nameTextView.text = userName
        phoneTextView.text = phone
        // One decimal place, so a rating of 4.86 shows as 4.9.
        ratingTextView.text = "%.1f".format(rating)
        // 根据degree用数字判断会员状态：degree>=1为月卡用户
        degreeTextView.text = if (degree >= 1) "月卡用户" else "免费用户"
        // 月卡用户显示有效期，免费用户显示"永久有效"
        validDatetimeTextView.text = if (degree >= 1) validDatetime else "永久有效"
        // A total of 12 shows as 12.0 followed by the currency unit.
        totalOutcomeTextView.text = "%.1f 元".format(totalOutcome)
        // Setting isChecked fires any attached listener; the only call, from onViewCreated,
        // happens before the listener is set.
        autoConfirmSwitch.isChecked = autoConfirm
    }

    /**
     * 更新乘客自动确认设置，失败时回滚
     */
    private fun updateAutoConfirm(enabled: Boolean) {
        // Without a real user id no request is sent and the flag stays clear, although the
        // listener has already changed autoConfirm.
        if (userId.isEmpty() || userId == "-1") return

        isUpdatingAutoConfirm = true

        // The new value is saved locally before the server answers, and onFailure writes the
        // opposite value back.
        PassengerDataManager.setAutoConfirm(enabled)

        // Both callbacks run their work through activity?.runOnUiThread, so if the fragment has no
        // activity by then, nothing in the callback runs.
        ApiClient.updatePassengerSettings(userId, enabled, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                activity?.runOnUiThread {
                    isUpdatingAutoConfirm = false
                }
            }

            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    isUpdatingAutoConfirm = false
                    // 失败时回滚状态
                    PassengerDataManager.setAutoConfirm(!enabled)
                    // The listener is detached while the switch is reverted because
                    // isUpdatingAutoConfirm is already false, and the change would otherwise start
                    // a new request for the reverted value. The reattached listener repeats the
                    // one from onViewCreated.
                    autoConfirmSwitch.setOnCheckedChangeListener(null)
                    autoConfirmSwitch.isChecked = !enabled
                    autoConfirmSwitch.setOnCheckedChangeListener { _, isChecked ->
                        if (isUpdatingAutoConfirm) { autoConfirmSwitch.isChecked = autoConfirm; return@setOnCheckedChangeListener }
                        autoConfirm = isChecked
                        updateAutoConfirm(isChecked)
                    }
                    // autoConfirm ends up matching the reverted switch, so a later rejected toggle
                    // restores this value.
                    autoConfirm = !enabled
                }
            }
        })
    }

    /**
     * 退出登录
     */
    private fun logout() {
        val prefs = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

        // With a known user, the socket is closed and the service stopped before the server logout
        // is requested.
        if (userId.isNotEmpty() && userId != "-1") {
            // 1. 立即断开WebSocket连接
            WebSocketClient.disconnect()
            com.selderix.passenger.WebSocketService.stop(requireContext())

            // 2. 禁用登出按钮，防止重复点击
            logoutButton.isEnabled = false

            // 3. 调用后端登出接口
            ApiClient.logout(userId, "passenger", object : ApiClient.ApiCallback {
                // Success and failure lead to the same local logout. The button is not re-enabled
                // because the activity finishes.
                override fun onSuccess(response: String) {
                    activity?.runOnUiThread {
                        prefs.edit().putBoolean("is_logged_out", true).apply()
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK removes every activity in the current
                        // task, so Back on the login screen cannot return here.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        activity?.finish()
                    }
                }

                override fun onFailure(error: String) {
                    activity?.runOnUiThread {
                        // 即使接口失败也标记登出并跳转
                        prefs.edit().putBoolean("is_logged_out", true).apply()
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        activity?.finish()
                    }
                }
            })
        } else {
            // 如果没有userId，直接标记登出并跳转
            prefs.edit().putBoolean("is_logged_out", true).apply()
            // Without a user id, no server call is made and navigation happens at once.
            val intent = Intent(requireContext(), LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            activity?.finish()
        }
    }

    /**
     * 注销账号
     */
    private fun deleteAccount() {
        // Nothing happens without a user id, and the button stays enabled.
        if (userId.isEmpty() || userId == "-1") return
        deleteAccountButton.isEnabled = false
        ApiClient.deleteAccount(userId, "passenger", object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                activity?.runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        // getString turns a boolean true into the text "true", so either a boolean
                        // or a string value passes. A missing success key or an unparsable body
                        // throws and falls to the generic toast in the catch.
                        if (json.getString("success") == "true") {
                            AlertDialog.Builder(requireContext())
                                .setTitle("注销成功")
                                .setMessage("您的账号已提交注销申请，数据记录将在30天后清除。")
                                .setPositiveButton("确定") { _, _ ->
                                    // 标记登出并跳转到登录页
                                    val prefs = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                                    // Logout is marked only when the user accepts the success
                                    // dialog.
                                    prefs.edit().putBoolean("is_logged_out", true).apply()
                                    val intent = Intent(requireContext(), LoginActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                    activity?.finish()
                                }
                                .show()
                        } else {
                            Toast.makeText(requireContext(), json.optString("message", "注销失败"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), "注销失败", Toast.LENGTH_SHORT).show()
                    }
                    // Runs after every outcome of a successful response, including right after the
                    // success dialog is shown.
                    deleteAccountButton.isEnabled = true
                }
            }
            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    // The error text passed to onFailure is appended to the message.
                    Toast.makeText(requireContext(), "注销失败: $error", Toast.LENGTH_SHORT).show()
                    deleteAccountButton.isEnabled = true
                }
            }
        })
    }
}
