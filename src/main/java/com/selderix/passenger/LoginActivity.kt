/*
 * Runs the passenger sign-in screen: it restores the last phone number and stored credential, then
 * either signs in automatically or waits for a password, SMS-code or email-code login. On start,
 * onCreate checks a force-logout message from the intent, the is_logged_out flag and the last
 * login time, and may call autoLogin before the user does anything. Manual paths go login →
 * validation → doPasswordLogin or doVerificationCodeLogin; each success saves the profile to
 * PassengerDataManager, writes the user_prefs keys that the next launch reads back, and opens
 * MainActivity. Requesting a code starts a 60-second countdown whose Handler state is shared with
 * onDestroy, which cancels it.
 */
package com.selderix.passenger

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import org.json.JSONObject

/**
 * The view fields are lateinit and are assigned only in initViews, so any method that touches them
 * must run after onCreate has called initViews.
 */
class LoginActivity : AppCompatActivity() {
    
    private lateinit var phoneEditText: EditText
    private lateinit var phoneErrorTextView: TextView
    private lateinit var passwordInputLayout: LinearLayout
    private lateinit var passwordEditText: EditText
    private lateinit var passwordErrorTextView: TextView
    private lateinit var emailInputLayout: LinearLayout
    private lateinit var emailEditText: EditText
    private lateinit var emailErrorTextView: TextView
    private lateinit var verificationCodeLayout: LinearLayout
    private lateinit var verificationCodeEditText: EditText
    private lateinit var getVerificationCodeButton: Button
    private lateinit var countdownTextView: TextView
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var loginMethodRadioGroup: RadioGroup
    private lateinit var passwordRadioButton: RadioButton
    private lateinit var smsRadioButton: RadioButton
    private lateinit var emailRadioButton: RadioButton
    
    /**
     * Backs the user_prefs file: keys phone, verification_code, last_login_time, is_logged_out and
     * total_outcome are written on successful login and read in onCreate and initViews.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is above Int.MAX_VALUE (2,147,483,647);
     * the L suffix on 30 makes the whole product a Long so it does not overflow.
     */
    private val THIRTY_DAYS_IN_MILLIS = 30L * 24 * 60 * 60 * 1000
    
    /**
     * These three fields hold the running countdown so that startCountdown can refuse a second
     * start and onDestroy can cancel pending ticks.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    private var isCountdownRunning = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.passenger_activity_login)
        
        // 设置沉浸式状态栏
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Lets the layout draw behind the system bars, so the status bar needs icons that contrast
        // with the theme, as set just below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 根据主题设置状态栏图标颜色：浅色主题用深色图标，深色主题用浅色图标
        val isLightTheme = nightMode != Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = isLightTheme
        
        // 初始化 PassengerDataManager
        PassengerDataManager.init(applicationContext)
        
        // Must be assigned before initViews, which reads phone and verification_code to prefill
        // the fields; otherwise the lateinit access would throw.
        sharedPreferences = getSharedPreferences("user_prefs", MODE_PRIVATE)
        
        initViews()
        
        // 检查是否有保存的登录信息
        val savedPhone = sharedPreferences.getString("phone", "")
        val savedCode = sharedPreferences.getString("verification_code", "")
        // A missing timestamp defaults to 0, so currentTime minus 0 is far beyond 30 days and
        // auto-login is skipped. If the last login was 10 days ago, 864,000,000 < 2,592,000,000,
        // so the time check passes.
        val lastLoginTime = sharedPreferences.getLong("last_login_time", 0)
        val currentTime = System.currentTimeMillis()
        
        // 检查是否被强制登出
        val isLoggedOut = sharedPreferences.getBoolean("is_logged_out", false)
        // When another screen sends the user here with this extra, auto-login is suppressed for
        // this launch.
        val forceLogoutMessage = intent.getStringExtra("force_logout_message")
        
        // 如果有强制登出消息，显示提示并标记为已登出
        if (!forceLogoutMessage.isNullOrEmpty()) {
            // 标记为已登出
            sharedPreferences.edit().putBoolean("is_logged_out", true).apply()
            // The is_logged_out flag set just above stays true until a later successful login
            // writes false, so auto-login also stays off on later launches until then.
            Toast.makeText(this, forceLogoutMessage, Toast.LENGTH_LONG).show()
        }
        // 如果在30天内且未被登出，自动登录
        else if (!savedPhone.isNullOrEmpty() && 
            !savedCode.isNullOrEmpty() && 
            (currentTime - lastLoginTime) < THIRTY_DAYS_IN_MILLIS &&
            !isLoggedOut) {
            // 自动登录
            autoLogin(savedPhone, savedCode)
        }
    }
    
    /**
     * Replays the stored phone and credential through the password login endpoint without
     * disabling the login button. Unlike the manual paths, a missing user_name makes getString
     * throw, which ends in the parse-failure toast rather than a login.
     */
    private fun autoLogin(phone: String, verificationCode: String) {
        ApiClient.loginWithPassword(
            phone = phone,
            password = verificationCode,
            type = "passenger",
            callback = object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    // runOnUiThread makes the toast, preference and activity work run on the main
                    // thread, whatever thread the callback arrives on.
                    runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            // Android's org.json getString coerces non-string values, so this
                            // comparison matches a JSON true as well as the string "true".
                            if (json.getString("success") == "true") {
                                // 保存乘客信息到 PassengerDataManager
                                val userId = json.getString("user_id")
                                val userName = json.getString("user_name")
                                val autoConfirm = json.optBoolean("auto_confirm", false)
                                // getDouble throws when total_outcome is absent or not numeric;
                                // the catch below turns that into the parse-failure toast.
                                val totalOutcome = json.getDouble("total_outcome")
                                val rating = json.optDouble("rating", 5.0)
                                val degree = json.optInt("degree", 0)
                                val validDatetime = json.optString("valid_datetime", "0")
                                // The stored credential is passed in the password position, so
                                // PassengerDataManager keeps the same value that was used to sign
                                // in.
                                PassengerDataManager.saveLoginData(userId, userName, phone, rating, totalOutcome, autoConfirm, verificationCode, degree, validDatetime)
                                
                                // 更新最后登录时间并清除登出标记
                                val editor = sharedPreferences.edit()
                                editor.putString("phone", phone)
                                editor.putString("verification_code", verificationCode)
                                editor.putLong("last_login_time", System.currentTimeMillis())
                                editor.putBoolean("is_logged_out", false) // 清除登出标记
                                // apply writes asynchronously; the in-memory values are updated at
                                // once, so MainActivity reading the same preferences sees them.
                                editor.apply()
                                
                                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                startActivity(intent)
                                // Finishing removes the login screen from the back stack, so Back
                                // from MainActivity does not return here.
                                finish()
                            } else {
                                // On a non-success response the user stays on the screen with the
                                // prefilled fields and can sign in manually.
                                val message = json.optString("message", "密码已过期，请重新获取")
                                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "无法自动登录: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }
    
    /**
     * All findViewById lookups come first because the prefill, the masks and the listeners below
     * all use these fields.
     */
    private fun initViews() {
        phoneEditText = findViewById(R.id.phoneEditText)
        phoneErrorTextView = findViewById(R.id.phoneErrorTextView)
        passwordInputLayout = findViewById(R.id.passwordInputLayout)
        passwordEditText = findViewById(R.id.passwordEditText)
        passwordErrorTextView = findViewById(R.id.passwordErrorTextView)
        emailInputLayout = findViewById(R.id.emailInputLayout)
        emailEditText = findViewById(R.id.emailEditText)
        emailErrorTextView = findViewById(R.id.emailErrorTextView)
        verificationCodeLayout = findViewById(R.id.verificationCodeLayout)
        verificationCodeEditText = findViewById(R.id.verificationCodeEditText)
        getVerificationCodeButton = findViewById(R.id.getVerificationCodeButton)
        countdownTextView = findViewById(R.id.countdownTextView)
        loginButton = findViewById(R.id.loginButton)
        registerButton = findViewById(R.id.registerButton)
        loginMethodRadioGroup = findViewById(R.id.loginMethodRadioGroup)
        passwordRadioButton = findViewById(R.id.passwordRadioButton)
        smsRadioButton = findViewById(R.id.smsRadioButton)
        emailRadioButton = findViewById(R.id.emailRadioButton)
        
        // 设置上次登录的账号（只填充，不保存新记录）
        val lastPhone = sharedPreferences.getString("phone", "")
        if (!lastPhone.isNullOrEmpty()) {
            phoneEditText.setText(lastPhone)
        }
        
        // 设置上次登录的密码（只填充，不保存新记录）
        val lastPassword = sharedPreferences.getString("verification_code", "")
        if (!lastPassword.isNullOrEmpty()) {
            // The value restored here is whatever was stored last, a password or a received code,
            // depending on which login path last succeeded.
            passwordEditText.setText(lastPassword)
        }
        
        // 为密码输入框添加显示/隐藏密码功能
        setupPasswordMask()
        
        // 为验证码输入框添加显示/隐藏验证码功能
        setupVerificationCodeMask()
        
        // 设置手机号正则验证
        setupPhoneValidation()
        
        // 设置邮箱正则验证
        setupEmailValidation()
        
        // 设置登录方式切换监听
        loginMethodRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            // 隐藏所有登录方式
            passwordInputLayout.visibility = android.view.View.GONE
            emailInputLayout.visibility = android.view.View.GONE
            verificationCodeLayout.visibility = android.view.View.GONE
            
            // Every layout is hidden first so that switching modes never leaves two inputs
            // visible; email mode shows both the address and code inputs because the code is typed
            // into the shared verification field. The listener fires only on a change, so the
            // initial visibility comes from the layout file.
            when (checkedId) {
                R.id.passwordRadioButton -> {
                    passwordInputLayout.visibility = android.view.View.VISIBLE
                }
                R.id.smsRadioButton -> {
                    verificationCodeLayout.visibility = android.view.View.VISIBLE
                }
                R.id.emailRadioButton -> {
                    emailInputLayout.visibility = android.view.View.VISIBLE
                    verificationCodeLayout.visibility = android.view.View.VISIBLE
                }
            }
        }
        
        // Validation and the choice of login path both happen inside login.
        loginButton.setOnClickListener {
            login()
        }
        
        registerButton.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
        
        // 获取验证码按钮
        getVerificationCodeButton.setOnClickListener {
            getVerificationCode()
        }
        
        // 启动登录动画
        startLoginAnimation()
    }
    
    /**
     * 启动登录动画
     */
    private fun startLoginAnimation() {
        // Looks up the two images at call time instead of keeping fields, because they are used
        // only here.
        val passengerImageView = findViewById<ImageView>(R.id.passengerImage)
        val carImageView = findViewById<ImageView>(R.id.carImage)
        
        // 启动 AnimatedVectorDrawable 动画
        val passengerDrawable = passengerImageView.drawable
        // The type check skips the start call when the drawable is a plain vector or bitmap, for
        // example a different resource or a platform without animated vectors.
        if (passengerDrawable is AnimatedVectorDrawable) {
            passengerDrawable.start()
        }
        
        val carDrawable = carImageView.drawable
        if (carDrawable is AnimatedVectorDrawable) {
            carDrawable.start()
        }
        
        // 小汽车运动动画
        val carAnimation = AnimationUtils.loadAnimation(this, R.anim.passenger_car_drive)
        // This view animation moves the car image on top of any animation its own drawable is
        // running.
        carImageView.startAnimation(carAnimation)
    }
    
    /**
     * Shows the password in plain text while the field has focus and masks it again when focus
     * leaves. Both inputType and transformationMethod are switched so the keyboard variant and the
     * on-screen rendering agree.
     */
    private fun setupPasswordMask() {
        // 设置初始状态为密码模式
        passwordEditText.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordEditText.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
        
        passwordEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                passwordEditText.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                passwordEditText.transformationMethod = android.text.method.HideReturnsTransformationMethod.getInstance()
            } else {
                passwordEditText.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                passwordEditText.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
            }
            // 重新设置文本并将光标移到末尾
            val text = passwordEditText.text.toString()
            // Setting the text again makes the new input type take effect on the current content,
            // and setSelection puts the cursor back at the end so typing continues after the last
            // character.
            passwordEditText.setText(text)
            passwordEditText.setSelection(text.length)
        }
    }
    
    /**
     * Same focus-based reveal as the password field, but with number input classes so the numeric
     * keypad stays in use in both states.
     */
    private fun setupVerificationCodeMask() {
        // 设置初始状态为隐藏模式（密码模式）
        verificationCodeEditText.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        verificationCodeEditText.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
        
        verificationCodeEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                verificationCodeEditText.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_NORMAL
                verificationCodeEditText.transformationMethod = android.text.method.HideReturnsTransformationMethod.getInstance()
            } else {
                verificationCodeEditText.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                verificationCodeEditText.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
            }
            // 重新设置文本并将光标移到末尾
            val text = verificationCodeEditText.text.toString()
            verificationCodeEditText.setText(text)
            verificationCodeEditText.setSelection(text.length)
        }
    }
    
    private fun setupPhoneValidation() {
        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
        // left empty.
        phoneEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            override fun afterTextChanged(s: android.text.Editable?) {
                val phone = s?.toString() ?: ""
                // An empty field hides the error instead of flagging it, so a cleared field shows
                // nothing. "12345678901" passes the pattern and hides the message, while "2345"
                // shows it.
                if (phone.isNotEmpty() && !isValidPhoneNumber(phone)) {
                    phoneErrorTextView.text = "请输入正确的手机号码"
                    phoneErrorTextView.visibility = android.view.View.VISIBLE
                } else {
                    phoneErrorTextView.visibility = android.view.View.GONE
                }
            }
        })
    }
    
    /**
     * The error view toggled here also acts as the validity flag that getVerificationCode checks
     * before requesting an email code.
     */
    private fun setupEmailValidation() {
        emailEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            override fun afterTextChanged(s: android.text.Editable?) {
                val email = s?.toString() ?: ""
                if (email.isNotEmpty() && !isValidEmail(email)) {
                    emailErrorTextView.text = "邮箱格式不正确"
                    emailErrorTextView.visibility = android.view.View.VISIBLE
                } else {
                    emailErrorTextView.visibility = android.view.View.GONE
                }
            }
        })
    }
    
    private fun isValidEmail(email: String): Boolean {
        // Uses the platform EMAIL_ADDRESS pattern; matches() requires the whole string to fit, not
        // just a substring.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
    
    /**
     * Entry point for the login button: the phone is checked here for every mode, then the
     * selected radio button picks the request.
     */
    private fun login() {
        val phone = phoneEditText.text.toString()
        
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 获取当前选中的登录方式
        val isPasswordLogin = passwordRadioButton.isChecked
        
        if (isPasswordLogin) {
            // 密码登录
            val password = passwordEditText.text.toString()
            if (password.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            doPasswordLogin(phone, password)
        } else {
            // 验证码登录（包括手机号验证码和邮箱验证码）
            val verificationCode = verificationCodeEditText.text.toString()
            if (verificationCode.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return
            }
            doVerificationCodeLogin(phone, verificationCode)
        }
    }
    
    /**
     * Disables the login button before the request so repeated taps do not send parallel logins.
     * Every failure path re-enables it; on success the activity finishes, so it stays disabled.
     */
    private fun doPasswordLogin(phone: String, password: String) {
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        loginButton.isEnabled = false
        
        ApiClient.loginWithPassword(
            phone = phone,
            password = password,
            type = "passenger",
            callback = object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            val success = json.getString("success")
                            
                            if (success == "true") {
                                // 保存乘客信息到 PassengerDataManager
                                val userId = json.getString("user_id")
                                // optString with an empty default lets the login succeed without a
                                // user name, whereas getString calls on user_id and total_outcome
                                // still make a missing field fail the parse.
                                val userName = json.optString("user_name", "")
                                val autoConfirm = json.optBoolean("auto_confirm", false)
                                val totalOutcome = json.getDouble("total_outcome")
                                val rating = json.optDouble("rating", 5.0)
                                val degree = json.optInt("degree", 0)
                                val validDatetime = json.optString("valid_datetime", "0")
                                PassengerDataManager.saveLoginData(userId, userName, phone, rating, totalOutcome, autoConfirm, password, degree, validDatetime)
                                
                                // 保存登录信息：手机、密码、最后登录时间、清除登出标记
                                val editor = sharedPreferences.edit()
                                editor.putString("phone", phone)
                                // Stored under the verification_code key because autoLogin and
                                // initViews read the credential back from that key.
                                editor.putString("verification_code", password) // 保存登录凭证
                                editor.putLong("last_login_time", System.currentTimeMillis())
                                // The Double is narrowed to a Float for preferences, so values
                                // with more than about seven significant digits are rounded in
                                // this copy.
                                editor.putFloat("total_outcome", totalOutcome.toFloat())
                                editor.putBoolean("is_logged_out", false) // 清除登出标记
                                editor.apply()
                                
                                Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                                
                                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            } else {
                                val message = json.optString("message", "登录失败")
                                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                                loginButton.isEnabled = true
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                            loginButton.isEnabled = true
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "登录失败: $error", Toast.LENGTH_SHORT).show()
                        loginButton.isEnabled = true
                    }
                }
            }
        )
    }
    
    /**
     * Same response handling and preference writes as doPasswordLogin, but it calls the code
     * endpoint; the code saved here is what autoLogin later sends to the password endpoint.
     */
    private fun doVerificationCodeLogin(phone: String, verificationCode: String) {
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        loginButton.isEnabled = false
        
        ApiClient.loginWithVerificationCode(
            phone = phone,
            verificationCode = verificationCode,
            type = "passenger",
            callback = object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            val success = json.getString("success")
                            
                            // On success the profile is saved before the activity switch, so
                            // MainActivity starts with PassengerDataManager already filled in.
                            if (success == "true") {
                                val userId = json.getString("user_id")
                                val userName = json.optString("user_name", "")
                                val autoConfirm = json.optBoolean("auto_confirm", false)
                                val totalOutcome = json.getDouble("total_outcome")
                                val rating = json.optDouble("rating", 5.0)
                                val degree = json.optInt("degree", 0)
                                val validDatetime = json.optString("valid_datetime", "0")
                                PassengerDataManager.saveLoginData(userId, userName, phone, rating, totalOutcome, autoConfirm, verificationCode, degree, validDatetime)
                                
                                val editor = sharedPreferences.edit()
                                editor.putString("phone", phone)
                                editor.putString("verification_code", verificationCode)
                                editor.putLong("last_login_time", System.currentTimeMillis())
                                editor.putFloat("total_outcome", totalOutcome.toFloat())
                                editor.putBoolean("is_logged_out", false)
                                editor.apply()
                                
                                Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                                
                                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            } else {
                                val message = json.optString("message", "登录失败")
                                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                                // Re-enabling here and in both error branches below keeps the
                                // button usable after any failed attempt.
                                loginButton.isEnabled = true
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                            loginButton.isEnabled = true
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "登录失败: $error", Toast.LENGTH_SHORT).show()
                        loginButton.isEnabled = true
                    }
                }
            }
        )
    }
    
    private fun isValidPhoneNumber(phoneNumber: String): Boolean {
        // The pattern requires exactly 11 digits beginning with 1: "12345678901" matches,
        // "1234567890" (10 digits) and "02345678901" do not. The regex is compiled on every call.
        val phoneRegex = "^1[0-9]{10}$".toRegex()
        return phoneRegex.matches(phoneNumber)
    }
    
    /**
     * Requests a code for the selected mode. The phone number is required and validated even in
     * email mode because the email request also sends it.
     */
    private fun getVerificationCode() {
        val phone = phoneEditText.text.toString()
        
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 检查当前选中的登录方式
        val isEmailLogin = emailRadioButton.isChecked
        
        if (isEmailLogin) {
            // 邮箱登录方式
            val email = emailEditText.text.toString()
            
            if (email.isEmpty()) {
                Toast.makeText(this, "请输入邮箱地址", Toast.LENGTH_SHORT).show()
                return
            }
            
            // Relies on the error view set by the email TextWatcher instead of running
            // isValidEmail again, so it reflects the last text change.
            if (emailErrorTextView.visibility == android.view.View.VISIBLE) {
                Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show()
                return
            }
            
            // 开始倒计时（邮箱也有倒计时）
            startCountdown()
          
            
            Toast.makeText(this, "正在发送验证码到邮箱...", Toast.LENGTH_SHORT).show()
            // 调用邮箱验证码API
            ApiClient.getEmailVerificationCode(phone, email, "passenger", object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            val success = json.getString("success")
                            
                            if (success == "true") {
                                Toast.makeText(this@LoginActivity, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
                            } else {
                                val message = json.optString("message", "获取验证码失败")
                                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "获取验证码失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else {
            // 手机号登录方式
            // 开始倒计时
            startCountdown()
            
            Toast.makeText(this, "正在发送验证码...", Toast.LENGTH_SHORT).show()
            // 调用API发送验证码
            ApiClient.getVerificationCode(phone, object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            val success = json.getString("success")
                            
                            if (success == "true") {
                                Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                            } else {
                                val message = json.optString("message", "获取验证码失败")
                                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "获取验证码失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }
    
    /**
     * Locks the code button and counts down once per second on the main looper, unlocking it when
     * the count reaches zero.
     */
    private fun startCountdown() {
        // 防止重复启动
        if (isCountdownRunning) {
            // A second call while a countdown runs returns at once, so repeated taps cannot start
            // overlapping timers.
            return
        }
        
        // 立即禁用按钮
        getVerificationCodeButton.isEnabled = false
        // ARGB color literal for the disabled state; the finishing branch restores the enabled
        // color below.
        getVerificationCodeButton.setTextColor(0xFFCCCCCC.toInt())
        countdownTextView.visibility = android.view.View.VISIBLE
        
        // The local counter is captured and changed by the runnable. The first run shows 60, and
        // each run after 1000 ms shows one less until 1, so the run that sees 0 comes about 60
        // seconds after the first and restores the button.
        var countdown = 60
        isCountdownRunning = true
        
        // 创建 Handler 和 Runnable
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
                    getVerificationCodeButton.setTextColor(0xFF00BFA5.toInt())
                    countdownTextView.visibility = android.view.View.GONE
                    isCountdownRunning = false
                    // Clears any pending copy of this runnable and drops the references, so
                    // onDestroy finds nothing to cancel and a new countdown can start.
                    countdownHandler?.removeCallbacks(this)
                    countdownHandler = null
                    countdownRunnable = null
                }
            }
        }
        
        // post runs the first tick at once so the label appears without a one-second gap; the
        // runnable is non-null because it was assigned just above.
        countdownHandler?.post(countdownRunnable!!)
    }
    
    /**
     * Removes the pending tick so the runnable does not touch the views of a destroyed activity.
     * When countdownRunnable is null, either no countdown started or the last tick already cleared
     * these fields, so returning early leaves them as they already are.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理资源
        countdownHandler?.removeCallbacks(countdownRunnable ?: return)
        countdownHandler = null
        countdownRunnable = null
        isCountdownRunning = false
    }
}
