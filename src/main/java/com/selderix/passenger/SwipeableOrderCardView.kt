package com.selderix.passenger

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

/**
 * Order card that can be swiped between an expanded and a collapsed position.
 *
 * The card follows the finger through translationX while dragging and, on release,
 * either snaps to the other state or animates back to its current one.
 */
class SwipeableOrderCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    // UI Components
    private lateinit var cardMain: MaterialCardView
    private lateinit var orderContentLayout: LinearLayout
    private lateinit var orderCardTitle: TextView
    private lateinit var orderCardStatus: TextView
    private lateinit var orderCardRoute: TextView
    private lateinit var orderCardDriver: TextView
    private lateinit var orderCardFare: TextView
    private lateinit var swipeHintIcon: ImageView

    // Gesture Detection
    private val gestureDetector: GestureDetector

    // State Tracking
    private var isExpanded = true // true = expanded, false = collapsed
    private var cardWidth = 0
    private var collapsedOffset = 0f

    // Touch Tracking
    private var startX = 0f
    private var currentTranslationX = 0f
    private var animator: ValueAnimator? = null

    // Listeners
    private var onCardClickListener: (() -> Unit)? = null
    private var onSwipeCollapseListener: (() -> Unit)? = null
    private var onSwipeExpandListener: (() -> Unit)? = null

    init {
        // Inflate layout
        LayoutInflater.from(context).inflate(R.layout.item_swipeable_order_card, this, true)

        // Find views
        cardMain = findViewById(R.id.orderCardMain)
        orderContentLayout = findViewById(R.id.orderContentLayout)
        orderCardTitle = findViewById(R.id.orderCardTitle)
        orderCardStatus = findViewById(R.id.orderCardStatus)
        orderCardRoute = findViewById(R.id.orderCardRoute)
        orderCardDriver = findViewById(R.id.orderCardDriver)
        orderCardFare = findViewById(R.id.orderCardFare)
        swipeHintIcon = findViewById(R.id.swipeHintIcon)

        // Setup gesture detector for tap detection
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            /**
             * Tap on collapsed card = expand it
             */
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (!isExpanded) {
                    // expand() invokes the expand listener itself.
                    expand()
                } else {
                    onCardClickListener?.invoke()
                }
                return true
            }

            override fun onDown(e: MotionEvent): Boolean {
                return true // Must return true to receive further events
            }
        })

        // These match the expanded values set in expand() and resetPosition().
        swipeHintIcon.rotation = 180f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cardWidth = w
        // For example, a width of 400 gives an offset of 100. Before the first layout the offset
        // is 0.
        collapsedOffset = w * 0.25f // Collapsed translation is a quarter of the width
    }

    /**
     * Touch handler for swipe-to-expand/collapse gestures.
     *
     * The swipe distance is measured from event.rawX and applied as translationX.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first, so on a tap onSingleTapUp runs before the ACTION_UP
        // branch below calls handleSwipeEnd.
        gestureDetector.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A running snap animation would keep moving the card under the finger.
                animator?.cancel()
                // rawX is in screen coordinates, so it is not shifted by this view's own
                // translationX the way event.x would be while the card moves under the finger.
                startX = event.rawX
                // The drag distance is reset on each new gesture, so a plain tap leaves it at 0
                // and the distance thresholds cannot fire.
                currentTranslationX = 0f
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val swipeDistance = event.rawX - startX

                // Track swipe distance for snapping logic
                currentTranslationX = swipeDistance

                if (isExpanded) {
                    // Rightward drags while expanded are ignored, so translationX keeps whatever
                    // value it last had.
                    if (swipeDistance < 0) {
                        // Swiping left - collapse gesture
                        translationX = swipeDistance
                    }
                } else {
                    // Collapsed state - clamp between 0 and the collapsed offset
                    val translate = swipeDistance + collapsedOffset
                    // With collapsedOffset 100, a drag of -30 gives 70 and a drag of +20 is
                    // clamped to 100. A drag of -150 gives -50, which matches neither branch, so
                    // translationX stays as it was.
                    if (translate <= collapsedOffset && translate >= 0) {
                        translationX = translate
                    } else if (translate > collapsedOffset) {
                        translationX = collapsedOffset
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handleSwipeEnd()
                return true
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * Determines the final position when the finger is released.
     *
     * - Expanded: collapse if swiped more than 100px left or moved past 30% of the width
     * - Collapsed: expand if swiped more than 100px right or moved past half the collapsed offset
     *   towards the expanded position
     * - Otherwise the card animates back to its current state
     */
    private fun handleSwipeEnd() {
        // These are raw pixels, not dp, so the physical distance differs with screen density.
        val swipeThreshold = 100 // Minimum swipe distance to count as intentional
        val shouldSnap = if (isExpanded) {
            // With width 400, the card collapses when the finger moved more than 100 px left or
            // translationX is below -120. Before layout cardWidth is 0, so any negative
            // translationX counts.
            currentTranslationX < -swipeThreshold || translationX < -cardWidth * 0.3f
        } else {
            // With collapsedOffset 100, the card expands when the finger moved more than 100 px
            // right or translationX was dragged below 50.
            currentTranslationX > swipeThreshold || translationX < collapsedOffset * 0.5f
        }

        if (shouldSnap) {
            if (isExpanded) {
                collapse()
            } else {
                expand()
            }
        } else {
            // Snap back to current state
            animateToPosition(if (isExpanded) 0f else collapsedOffset)
        }
    }

    /**
     * Animates translationX to the target value over 200ms with deceleration.
     */
    private fun animateToPosition(targetTranslation: Float) {
        // An animation still running from an earlier snap is cancelled, so only this one moves
        // the card.
        this.animator?.cancel()
        // Starting from the current translationX lets a release mid-drag continue from where the
        // finger left the card.
        val animator = ValueAnimator.ofFloat(translationX, targetTranslation)
        this.animator = animator
        animator.duration = 200
        animator.interpolator = DecelerateInterpolator()

        animator.addUpdateListener { animation ->
            translationX = animation.animatedValue as Float
        }

        animator.start()
    }

    /**
     * Collapse Card - animates card to the collapsed offset
     */
    fun collapse() {
        // The guard means the state, icon and listener only change on a real transition.
        if (!isExpanded) return

        isExpanded = false
        animateToPosition(collapsedOffset)

        // Update hint icon and alpha
        swipeHintIcon.rotation = 0f
        swipeHintIcon.alpha = 1.0f

        onSwipeCollapseListener?.invoke()
    }

    /**
     * Expand Card - animates card back to its original position
     */
    fun expand() {
        if (isExpanded) return

        isExpanded = true
        animateToPosition(0f)

        // Update hint icon and alpha
        swipeHintIcon.rotation = 180f
        swipeHintIcon.alpha = 0.5f

        onSwipeExpandListener?.invoke()
    }

    // ===== Public API for populating order data =====

    /**
     * Set the card title
     */
    fun setOrderTitle(title: String) {
        orderCardTitle.text = title
    }

    /**
     * Display order status
     */
    fun setOrderStatus(status: String) {
        orderCardStatus.text = "状态: $status"
    }

    /**
     * Set the route text
     */
    fun setOrderRoute(route: String) {
        orderCardRoute.text = route
    }

    /**
     * Show driver information, hidden when no name is given
     */
    fun setDriverInfo(driverName: String, driverPhone: String) {
        // Only the name decides visibility, and an empty phone still renders as "()".
        if (driverName.isNotEmpty()) {
            orderCardDriver.text = "驾驶员: $driverName ($driverPhone)"
            orderCardDriver.visibility = VISIBLE
        } else {
            orderCardDriver.visibility = GONE
        }
    }

    /**
     * Update fare display, hidden when the fare is not positive
     */
    fun setFare(fare: Double) {
        // Zero, negative and NaN fares all hide the view.
        if (fare > 0) {
            // "%.1f" uses the default locale, e.g. 23.0 shows as "23.0" or "23,0" depending on it.
            orderCardFare.text = "费用: ¥${String.format("%.1f", fare)}"
            orderCardFare.visibility = VISIBLE
        } else {
            orderCardFare.visibility = GONE
        }
    }

    /**
     * Reset card to default state
     */
    fun resetPosition() {
        isExpanded = true
        // This jumps with no animation and invokes no listeners.
        translationX = 0f
        swipeHintIcon.rotation = 180f
        swipeHintIcon.alpha = 0.5f
    }

    fun isCardExpanded(): Boolean = isExpanded

    fun setOnCardClickListener(listener: () -> Unit) {
        onCardClickListener = listener
    }

    fun setOnSwipeCollapseListener(listener: () -> Unit) {
        onSwipeCollapseListener = listener
    }

    fun setOnSwipeExpandListener(listener: () -> Unit) {
        onSwipeExpandListener = listener
    }
}
