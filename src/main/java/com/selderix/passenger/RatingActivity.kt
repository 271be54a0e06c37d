/*
 * Shows the post-trip rating screen: a five-star picker, preset comment chips and a free-text box,
 * plus a read-only fare breakdown filled from intent extras. onCreate reads the order and user
 * ids, initViews binds the views and fills in the fares, and the star and chip setup wires clicks
 * that write selectedRating and the comment box. submitRating sends the chosen stars and text
 * through ApiClient and, when the reply's success field reads true, drops the order from
 * OrderManager and closes. A back press before any submit sends a fixed five-star rating instead,
 * and hasSubmitted lets that default go out at most once.
 */
package com.selderix.passenger

import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import org.json.JSONObject

class RatingActivity : AppCompatActivity() {

    /**
     * Holds the star count. It starts at 5 so the screen opens fully rated, and star taps set it
     * to their position plus one.
     */
    private var selectedRating = 5
    private lateinit var star1: TextView
    private lateinit var star2: TextView
    private lateinit var star3: TextView
    private lateinit var star4: TextView
    private lateinit var star5: TextView
    private lateinit var ratingHintText: TextView
    private lateinit var customRatingInput: EditText
    private lateinit var btnSubmitRating: Button
    private lateinit var ratingOption1: TextView
    private lateinit var ratingOption2: TextView
    private lateinit var ratingOption3: TextView
    private lateinit var ratingOption4: TextView

    private var orderId = ""
    private var orderType = ""
    private var userId = ""
    private var driverId = ""
    /**
     * Set by the first submit tap or the first back press. Once true, back press falls through to
     * the normal close without sending the default rating, even if that earlier submit failed.
     */
    private var hasSubmitted = false

    // Fee info views
    private lateinit var feeOrderIdText: TextView
    private lateinit var feeBaseFareText: TextView
    private lateinit var feePickupBaseFareText: TextView
    private lateinit var feePickupDistanceFareText: TextView
    private lateinit var feePickupFeeDistanceText: TextView
    private lateinit var feePickupIdleFareText: TextView
    private lateinit var feePickupIdleTimesText: TextView
    private lateinit var feeTripFeeMileageText: TextView
    private lateinit var feeTripIdleFareText: TextView
    private lateinit var feeTripIdleTimesText: TextView
    private lateinit var feeTripMileageFareText: TextView
    private lateinit var feeTotalFareText: TextView
    private lateinit var feeCreatedAtText: TextView

    /**
     * initViews must run before setupStars and updateStars, because those read the lateinit views
     * and would throw if they were still unassigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)

        // 沉浸式显示，非夜间模式下使用深色状态栏图标
        val isLight = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
        // Lets content draw under the system bars. isLight picks dark status-bar icons outside
        // night mode so they stay readable on a light background.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = isLight
        }

        orderId = intent.getStringExtra("order_id") ?: ""
        // Missing extras become empty strings, except order_type, which defaults to passenger.
        // These values go unchecked into every rating request.
        orderType = intent.getStringExtra("order_type") ?: "passenger"
        userId = intent.getStringExtra("user_id") ?: ""
        driverId = intent.getStringExtra("driver_id") ?: ""

        initViews()
        setupStars()
        updateStars()
        setupDefaultRatings()
    }

    private fun initViews() {
        star1 = findViewById(R.id.star1)
        star2 = findViewById(R.id.star2)
        star3 = findViewById(R.id.star3)
        star4 = findViewById(R.id.star4)
        star5 = findViewById(R.id.star5)
        ratingHintText = findViewById(R.id.ratingHintText)
        customRatingInput = findViewById(R.id.customRatingInput)
        btnSubmitRating = findViewById(R.id.btnSubmitRating)
        ratingOption1 = findViewById(R.id.ratingOption1)
        ratingOption2 = findViewById(R.id.ratingOption2)
        ratingOption3 = findViewById(R.id.ratingOption3)
        ratingOption4 = findViewById(R.id.ratingOption4)

        btnSubmitRating.setOnClickListener { submitRating() }

        // 初始化计费参考视图并填充数据
        feeBaseFareText = findViewById(R.id.feeBaseFareText)
        feePickupBaseFareText = findViewById(R.id.feePickupBaseFareText)
        feePickupDistanceFareText = findViewById(R.id.feePickupDistanceFareText)
        feePickupIdleFareText = findViewById(R.id.feePickupIdleFareText)
        feeTripIdleFareText = findViewById(R.id.feeTripIdleFareText)
        feeTripMileageFareText = findViewById(R.id.feeTripMileageFareText)
        feeTotalFareText = findViewById(R.id.feeTotalFareText)
        feeOrderIdText = findViewById(R.id.feeOrderIdText)
        feePickupFeeDistanceText = findViewById(R.id.feePickupFeeDistanceText)
        feePickupIdleTimesText = findViewById(R.id.feePickupIdleTimesText)
        feeTripFeeMileageText = findViewById(R.id.feeTripFeeMileageText)
        feeTripIdleTimesText = findViewById(R.id.feeTripIdleTimesText)
        feeCreatedAtText = findViewById(R.id.feeCreatedAtText)

        // The order id is read again here with a dash placeholder, for display only. orderId
        // itself keeps the empty default that is used in requests.
        val oid = intent.getStringExtra("order_id") ?: "---"
        feeOrderIdText.text = "\u884c\u7a0b\u5355\u53f7: $oid"

        // Each fare extra arrives as a string and is shown as currency. See fmtFee for how missing
        // or bad values render.
        feeBaseFareText.text = fmtFee(intent.getStringExtra("fee_base_fare"))
        feePickupBaseFareText.text = fmtFee(intent.getStringExtra("fee_pickup_base_fare"))
        feePickupDistanceFareText.text = fmtFee(intent.getStringExtra("fee_pickup_distance_fare"))
        feePickupIdleFareText.text = fmtFee(intent.getStringExtra("fee_pickup_idle_fare"))
        feeTripIdleFareText.text = fmtFee(intent.getStringExtra("fee_trip_idle_fare"))
        feeTripMileageFareText.text = fmtFee(intent.getStringExtra("fee_trip_mileage_fare"))
        feeTotalFareText.text = fmtFee(intent.getStringExtra("total_fare"))

        // Distances and idle times use their own formatters, so kilometres keep one decimal while
        // minutes show as whole numbers.
        feePickupFeeDistanceText.text = fmtKm(intent.getStringExtra("fee_pickup_fee_distance"))
        feePickupIdleTimesText.text = fmtMin(intent.getStringExtra("fee_pickup_idle_times"))
        feeTripFeeMileageText.text = fmtKm(intent.getStringExtra("fee_trip_fee_mileage"))
        feeTripIdleTimesText.text = fmtMin(intent.getStringExtra("fee_trip_idle_times"))

        // The timestamp line is left blank rather than labelled when the extra is absent or empty.
        val createdAt = intent.getStringExtra("fee_created_at") ?: ""
        feeCreatedAtText.text = if (createdAt.isNotEmpty()) "\u8ba1\u8d39\u65f6\u95f4: $createdAt" else ""
    }

    /**
     * Parses the text as a double and prints it with one decimal after a yuan sign. Null or
     * unparsable input shows as zero, so 12.345 gives ¥12.3 and abc gives ¥0.0. String.format uses
     * the default locale, which can change the decimal mark.
     */
    private fun fmtFee(v: String?): String {
        val d = v?.toDoubleOrNull() ?: 0.0
        return "¥${String.format("%.1f", d)}"
    }

    /**
     * Uses the same parsing as fmtFee with a kilometre suffix, so 3.46 gives 3.5公里 and a missing
     * value gives 0.0公里.
     */
    private fun fmtKm(v: String?): String {
        val d = v?.toDoubleOrNull() ?: 0.0
        return "${String.format("%.1f", d)}公里"
    }

    /**
     * Accepts only whole numbers: 7 gives 7分钟, while 7.5 or an empty value fails toIntOrNull and
     * shows 0分钟.
     */
    private fun fmtMin(v: String?): String {
        val i = v?.toIntOrNull() ?: 0
        return "${i}分钟"
    }

    private fun setupStars() {
        val stars = listOf(star1, star2, star3, star4, star5)
        stars.forEachIndexed { index, star ->
            star.setOnClickListener {
                // Indexes 0 to 4 map to ratings 1 to 5. Redrawing right away keeps the stars and
                // the hint in step with the value.
                selectedRating = index + 1
                updateStars()
            }
        }
    }

    private fun updateStars() {
        val stars = listOf(star1, star2, star3, star4, star5)
        // Fills the first selectedRating stars and hollows the rest, so a rating of 3 shows three
        // filled and two hollow stars. The hint maps 1 to 5 to labels running from very
        // unsatisfied to very satisfied, with a tap prompt for any other value.
        stars.forEachIndexed { index, star -> star.text = if (index < selectedRating) "★" else "☆" }
        ratingHintText.text = when (selectedRating) {
            1 -> "非常不满意"
            2 -> "不满意"
            3 -> "一般"
            4 -> "满意"
            5 -> "非常满意"
            else -> "点击星星评分"
        }
    }

    private fun setupDefaultRatings() {
        val options = listOf(ratingOption1, ratingOption2, ratingOption3, ratingOption4)
        options.forEach { option ->
            option.setOnClickListener {
                // Copies the chip label into the comment box, replacing whatever was typed, and
                // moves the cursor to its end so the user can keep typing.
                val text = option.text.toString()
                customRatingInput.setText(text)
                customRatingInput.setSelection(text.length)
                // Guarantees a star value exists once a comment is picked, falling back to five
                // stars.
                if (selectedRating == 0) { selectedRating = 5; updateStars() }
            }
        }
    }

    private fun submitRating() {
        // 未选星级时默认5星
        val rating = if (selectedRating > 0) selectedRating else 5
        // Whitespace-only text counts as empty, so the request is sent only with a non-blank
        // comment.
        val content = customRatingInput.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请选择或输入评价内容", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button before the call blocks a second tap while the request is in flight.
        // Every failure branch below re-enables it and restores its label.
        hasSubmitted = true
        btnSubmitRating.isEnabled = false
        btnSubmitRating.text = "提交中..."

        // runOnUiThread in each callback moves the toast and button updates onto the main thread,
        // whichever thread ApiClient reports on.
        ApiClient.submitPassengerRating(orderId, userId, driverId, rating, content, orderType,
            object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            // The success field is compared as text. A missing field or a non-JSON
                            // body throws and lands in the catch below, which treats it as a
                            // failure.
                            if (json.getString("success") == "true") {
                                Toast.makeText(this@RatingActivity, "评价成功", Toast.LENGTH_SHORT).show()
                                // 评价成功，从订单列表移除
                                OrderManager.removeOrder(orderId)
                                finish()
                            } else {
                                Toast.makeText(this@RatingActivity, json.optString("message", "评价失败"), Toast.LENGTH_SHORT).show()
                                btnSubmitRating.isEnabled = true
                                btnSubmitRating.text = "提交评价"
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@RatingActivity, "评价失败", Toast.LENGTH_SHORT).show()
                            btnSubmitRating.isEnabled = true
                            btnSubmitRating.text = "提交评价"
                        }
                    }
                }
                // Network or transport errors show the reported message and leave the screen open
                // for a retry.
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@RatingActivity, "评价失败: $error", Toast.LENGTH_SHORT).show()
                        btnSubmitRating.isEnabled = true
                        btnSubmitRating.text = "提交评价"
                    }
                }
            })
    }

    /**
     * A back press before any submit does not close right away. It first sends a five-star rating
     * with a fixed comment, and closes when the call returns.
     */
    @Deprecated("Use OnBackPressedCallback instead")
    override fun onBackPressed() {
        // 乘客点了返回，默认好评5星
        if (!hasSubmitted) {
            hasSubmitted = true
            ApiClient.submitPassengerRating(orderId, userId, driverId, 5, "好评", orderType,
                object : ApiClient.ApiCallback {
                    override fun onSuccess(response: String) {
                        runOnUiThread {
                            // A refused rating only closes the screen, as a failure does.
                            if (runCatching { JSONObject(response).getString("success") }.getOrNull() == "true") {
                                Toast.makeText(this@RatingActivity, "已默认好评", Toast.LENGTH_SHORT).show()
                                // 默认评价成功，从订单列表移除
                                OrderManager.removeOrder(orderId)
                            }
                            finish()
                        }
                    }
                    // A failed default rating also just closes the screen, leaving the order in
                    // OrderManager.
                    override fun onFailure(error: String) {
                        runOnUiThread { finish() }
                    }
                })
        } else {
            // Reached after any submit or an earlier back press, this closes the screen through
            // the normal back handling.
            super.onBackPressed()
        }
    }
}
