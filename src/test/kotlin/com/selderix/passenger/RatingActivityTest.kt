/*
 * Opens RatingActivity for an order driven to completed. The intent carries the ids and, as string
 * extras, every fee_ field and total_fare from the server's order. OrderManager holds only that
 * order. The tests check the fee display, star selection, refusal of an empty submit, submission
 * with a preset option, and the default rating sent on Back.
 */
package com.selderix.passenger

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.selderix.stubs.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RatingActivityTest {
    private lateinit var backend: BackendStandIn
    private lateinit var orderId: String
    private lateinit var rating: RatingActivity

    @Before
    fun setUp() {
        resetApp()
        backend = BackendStandIn().start()
        val passengerId = loggedInPassenger(backend)
        val driverId = backend.addDriver("周师傅", "13900000001", "陕A12345", 34.30, 108.94)
        orderId = completedOrder(backend, passengerId, driverId)
        val fee = backend.order(orderId)!!
        // The order is the only entry, so the later isEmpty check proves the rating removed it.
        OrderManager.setOrders(listOf(fee))
        val intent = Intent(RuntimeEnvironment.getApplication(), RatingActivity::class.java)
            .putExtra("order_id", orderId).putExtra("user_id", passengerId).putExtra("driver_id", driverId).putExtra("order_type", "passenger")
        // Copies every key starting with fee_, plus total_fare; getString turns numeric JSON
        // values into text.
        for (name in fee.keys()) if (name.startsWith("fee_") || name == "total_fare") intent.putExtra(name, fee.getString(name))
        rating = Robolectric.buildActivity(RatingActivity::class.java, intent).setup().get()
    }

    @After
    fun tearDown() {
        resetApp()
        backend.close()
    }

    private fun text(id: Int) = rating.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheFeeAndSubmitsTheChosenStarsAndText() {
        // The shown fare is the server's total rounded to one decimal.
        assertEquals("¥%.1f".format(backend.order(orderId)!!.getString("total_fare").toDouble()), text(R.id.feeTotalFareText))
        assertEquals("行程单号: $orderId", text(R.id.feeOrderIdText))
        rating.findViewById<TextView>(R.id.star3).performClick()
        assertEquals("一般", text(R.id.ratingHintText))
        // Choosing the third star fills the first three and leaves two empty.
        assertEquals("★★★☆☆", listOf(R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5).joinToString("") { text(it) })

        rating.findViewById<TextView>(R.id.btnSubmitRating).performClick()
        // A star alone is not enough to submit.
        assertEquals("请选择或输入评价内容", ShadowToast.getTextOfLatestToast())
        // Nothing reaches the server.
        assertNull(backend.rating(orderId))

        rating.findViewById<TextView>(R.id.ratingOption2).performClick()
        // Tapping a preset option copies its text into the comment input.
        assertEquals("准时到达", rating.findViewById<EditText>(R.id.customRatingInput).text.toString())
        rating.findViewById<TextView>(R.id.btnSubmitRating).performClick()
        // The screen finishes once the rating has been submitted.
        waitUntil("the rating") { rating.isFinishing }
        assertEquals(3, backend.rating(orderId)!!.getInt("rating"))
        assertEquals("准时到达", backend.rating(orderId)!!.getString("comment"))
        assertTrue(OrderManager.getOrders().isEmpty())
    }

    @Test
    fun backWithoutRatingSendsTheDefaultFiveStars() {
        // Leaving without choosing sends a rating anyway: five stars with the default comment.
        rating.onBackPressed()
        waitUntil("the default rating") { rating.isFinishing }
        assertEquals(5, backend.rating(orderId)!!.getInt("rating"))
        assertEquals("好评", backend.rating(orderId)!!.getString("comment"))
    }
}
