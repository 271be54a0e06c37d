/*
 * Registers a passenger account in one of three modes chosen by a radio group: password, SMS code,
 * or email code. The radio listener only toggles which input blocks are visible, while
 * getVerificationCode and register read the radio buttons' checked state at click time. Requesting
 * a code validates the input, starts a 60-second main-thread countdown, then calls ApiClient.
 * Registering disables the button until a failed callback re-enables it; a successful one saves
 * the phone and opens LoginActivity. onDestroy cancels any countdown tick still pending.
 */
package com.selderix.passenger

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    private lateinit var userNameEditText: EditText
    private lateinit var phoneEditText: EditText
    private lateinit var passwordRadioButton: RadioButton
    private lateinit var emailRadioButton: RadioButton
    private lateinit var passwordFieldsLayout: LinearLayout
    private lateinit var passwordEditText: EditText
    private lateinit var confirmPasswordEditText: EditText
    private lateinit var passwordMatchErrorTextView: TextView
    private lateinit var smsFieldsLayout: LinearLayout
    private lateinit var emailFieldsLayout: LinearLayout
    private lateinit var emailEditText: EditText
    private lateinit var registerEmailErrorTextView: TextView
    private lateinit var verificationCodeEditText: EditText
    private lateinit var getVerificationCodeButton: Button
    private lateinit var countdownTextView: TextView
    private lateinit var registerButton: Button

    /**
     * countdownHandler also serves as the running flag. It is non-null while a countdown runs and
     * is cleared when the count reaches zero or the activity is destroyed.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.passenger_activity_register)

        userNameEditText = findViewById(R.id.userNameEditText)
        phoneEditText = findViewById(R.id.phoneEditText)
        passwordRadioButton = findViewById(R.id.passwordRadioButton)
        emailRadioButton = findViewById(R.id.emailRadioButton)
        passwordFieldsLayout = findViewById(R.id.passwordFieldsLayout)
        passwordEditText = findViewById(R.id.passwordEditText)
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText)
        passwordMatchErrorTextView = findViewById(R.id.passwordMatchErrorTextView)
        smsFieldsLayout = findViewById(R.id.smsFieldsLayout)
        emailFieldsLayout = findViewById(R.id.emailFieldsLayout)
        emailEditText = findViewById(R.id.emailEditText)
        registerEmailErrorTextView = findViewById(R.id.registerEmailErrorTextView)
        verificationCodeEditText = findViewById(R.id.verificationCodeEditText)
        getVerificationCodeButton = findViewById(R.id.getVerificationCodeButton)
        countdownTextView = findViewById(R.id.countdownTextView)
        registerButton = findViewById(R.id.registerButton)

        // 注册方式切换：密码 / 短信验证码 / 邮箱验证码（邮箱方式同样使用验证码输入区）
        findViewById<android.widget.RadioGroup>(R.id.registerMethodRadioGroup).setOnCheckedChangeListener { _, checkedId ->
            passwordFieldsLayout.visibility = if (checkedId == R.id.passwordRadioButton) View.VISIBLE else View.GONE
            // Only the password choice hides the code block, so the email mode shows both this
            // block and the email block.
            smsFieldsLayout.visibility = if (checkedId == R.id.passwordRadioButton) View.GONE else View.VISIBLE
            emailFieldsLayout.visibility = if (checkedId == R.id.emailRadioButton) View.VISIBLE else View.GONE
        }

        getVerificationCodeButton.setOnClickListener {
            getVerificationCode()
        }

        registerButton.setOnClickListener {
            register()
        }
    }

    private fun isValidPhoneNumber(phoneNumber: String): Boolean {
        // Requires exactly eleven digits starting with 1. "13800000001" passes, while "12345" and
        // "+8613800000001" fail. Nothing is trimmed, so a trailing space also fails.
        return "^1[0-9]{10}$".toRegex().matches(phoneNumber)
    }

    /**
     * Shows the format error under the email field and returns whether the address is usable.
     */
    private fun checkEmail(email: String): Boolean {
        // The error label is hidden again on the next valid check, so it reflects only the latest
        // attempt.
        val valid = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
        registerEmailErrorTextView.visibility = if (valid) View.GONE else View.VISIBLE
        if (!valid) {
            Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show()
        }
        return valid
    }

    /**
     * Empty and malformed numbers get different toasts. Callers stop on false before any network
     * call.
     */
    private fun checkPhone(phone: String): Boolean {
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return false
        }
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun getVerificationCode() {
        val phone = phoneEditText.text.toString()
        if (!checkPhone(phone)) return

        // Results are posted through runOnUiThread so the callback may arrive on any thread.
        val callback = object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        // JSONObject.getString converts a boolean true to "true", so a string or a
                        // boolean both count as success. A missing key throws and ends in the
                        // parse-error toast.
                        if (json.getString("success") == "true") {
                            Toast.makeText(this@RegisterActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                        } else {
                            val message = json.optString("message", "获取验证码失败")
                            Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@RegisterActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@RegisterActivity, "获取验证码失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Email mode still sends the phone, which has already passed checkPhone, along with the
        // address.
        if (emailRadioButton.isChecked) {
            val email = emailEditText.text.toString()
            if (!checkEmail(email)) return
            // The countdown starts before the request is sent. A send that then fails still leaves
            // the button locked until the count ends.
            startCountdown()
            ApiClient.getEmailVerificationCode(phone, email, "passenger", callback)
        } else {
            startCountdown()
            ApiClient.getVerificationCode(phone, callback)
        }
    }

    private fun register() {
        // The name is trimmed but the phone is not, so a phone entered with spaces is refused by
        // checkPhone.
        val name = userNameEditText.text.toString().trim()
        val phone = phoneEditText.text.toString()

        if (name.isEmpty()) {
            Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show()
            return
        }
        if (!checkPhone(phone)) return

        // This callback is shared by all three modes. Every non-success path re-enables
        // registerButton, which each mode disables just before its request to block a second
        // submission.
        val callback = object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        if (json.getString("success") == "true") {
                            Toast.makeText(this@RegisterActivity, "注册成功，请登录", Toast.LENGTH_SHORT).show()
                            // LoginActivity fills the phone from user_prefs when it is created, so
                            // it is started anew (CLEAR_TOP) rather than merely returned to.
                            getSharedPreferences("user_prefs", MODE_PRIVATE).edit().putString("phone", phone).apply()
                            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            finish()
                        } else {
                            val message = json.optString("message", "注册失败")
                            Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                            registerButton.isEnabled = true
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@RegisterActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        registerButton.isEnabled = true
                    }
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@RegisterActivity, "注册失败: $error", Toast.LENGTH_SHORT).show()
                    registerButton.isEnabled = true
                }
            }
        }

        // Password mode ignores the code and email fields and returns after its request, so the
        // code path below runs only for SMS or email.
        if (passwordRadioButton.isChecked) {
            val password = passwordEditText.text.toString()
            if (password.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            // The mismatch label is shown here and hidden again only when a later attempt passes
            // this check.
            if (password != confirmPasswordEditText.text.toString()) {
                passwordMatchErrorTextView.visibility = View.VISIBLE
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                return
            }
            passwordMatchErrorTextView.visibility = View.GONE
            registerButton.isEnabled = false
            ApiClient.registerWithPassword(phone, name, password, "passenger", callback)
            return
        }

        val verificationCode = verificationCodeEditText.text.toString()
        val email = emailEditText.text.toString()
        // In email mode the address is checked before the code, so a bad address is reported
        // first. In SMS mode the email text is read but not used.
        if (emailRadioButton.isChecked && !checkEmail(email)) return
        if (verificationCode.isEmpty()) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            return
        }
        registerButton.isEnabled = false
        if (emailRadioButton.isChecked) {
            ApiClient.registerWithEmailCode(phone, email, name, verificationCode, "passenger", callback)
        } else {
            ApiClient.registerWithVerificationCode(phone, name, verificationCode, "passenger", callback)
        }
    }

    /**
     * Ticks on the main looper: the first tick runs at once and shows 60, then each later tick
     * waits 1000 ms. The ticks show 60 down to 1, and the final tick restores the button after 60
     * delays, about a minute. countdown is a local captured by the runnable, so each start gets a
     * fresh counter.
     */
    private fun startCountdown() {
        // 防止重复启动
        if (countdownHandler != null) {
            return
        }

        getVerificationCodeButton.isEnabled = false
        countdownTextView.visibility = View.VISIBLE

        var countdown = 60
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                if (countdown > 0) {
                    countdownTextView.text = "重新获取(${countdown})"
                    countdown--
                    countdownHandler?.postDelayed(this, 1000)
                } else {
                    // 倒计时结束，恢复按钮
                    getVerificationCodeButton.isEnabled = true
                    countdownTextView.visibility = View.GONE
                    // Clearing both fields lets the next getVerificationCode call start a new
                    // countdown.
                    countdownHandler = null
                    countdownRunnable = null
                }
            }
        }
        countdownHandler?.post(countdownRunnable!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // When no countdown is running the runnable is null, and the elvis return leaves early
        // with both fields already null. Otherwise the pending tick is removed so it cannot update
        // views after destruction.
        countdownHandler?.removeCallbacks(countdownRunnable ?: return)
        countdownHandler = null
        countdownRunnable = null
    }
}
