/*
 * Extends a WebView with a GestureDetector that watches every touch and turns single taps and
 * qualifying flings into callbacks supplied by the caller. Every event still goes to WebView's own
 * handling as well, so scrolling continues while gestures are being classified. Fling handling
 * checks for a horizontal chapter fling first, then an upward fling at the bottom, then a downward
 * fling at the top. atBottom and atTop are called only once a vertical fling is fast and steep
 * enough.
 */
package com.tortaria.reader

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import kotlin.math.abs

/**
 * 阅读视图：
 *  - 单击：把点击坐标交给 onZoneTap
 *  - 甩动：到底部上滑 / 到顶部下滑 / 左右甩动 → 对应回调
 */
class TapWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(
        context,
        attrs,
    ) {
    /**
     * Receives the tap position in view pixels.
     */
    var onZoneTap: ((x: Float, y: Float) -> Unit)? = null

    /** 方向：向左甩为 1，向右甩为 -1 */
    var onChapterFling: ((dir: Int) -> Unit)? = null
    var onSwipeUpAtBottom: (() -> Unit)? = null
    var onSwipeDownAtTop: (() -> Unit)? = null
    /**
     * Queried by onFling before an upward fling counts; if it is left null, the view is never
     * treated as at the bottom.
     */
    var atBottom: (() -> Boolean)? = null
    var atTop: (() -> Boolean)? = null

    private val detector =
        GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Fires on the first tap-up without waiting to rule out a double tap.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    onZoneTap?.invoke(e.x, e.y)
                    return true
                }

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float,
                ): Boolean {
                    // 左右甩动（明显水平方向，且终点不在左右边缘 80px 内）
                    if (abs(velocityX) > abs(velocityY) * 2.5f && abs(velocityX) > 2000f &&
                        e2.x > 80 && e2.x < width - 80
                    ) {
                        // A negative velocityX is a leftward fling and maps to 1. For example,
                        // velocityX -2500 with velocityY 500 passes both tests (2500 > 1250 and
                        // 2500 > 2000) and sends 1.
                        onChapterFling?.invoke(if (velocityX < 0) 1 else -1)
                        return true
                    }
                    // 到底部时上滑
                    if (velocityY < -3000f && abs(velocityY) > abs(velocityX) * 2f &&
                        atBottom?.invoke() == true
                    ) {
                        // Reached only for fast, mostly vertical upward flings. For example,
                        // velocityY -3500 with velocityX 1000 passes because 3500 > 2000.
                        onSwipeUpAtBottom?.invoke()
                        return true
                    }
                    // 到顶部时下滑
                    if (velocityY > 3000f && abs(velocityY) > abs(velocityX) * 2f &&
                        atTop?.invoke() == true
                    ) {
                        onSwipeDownAtTop?.invoke()
                        return true
                    }
                    // Other flings are left unclaimed.
                    return false
                }
            },
        )

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // detector 只观察事件，不消费
        detector.onTouchEvent(event)
        // The detector's return value is discarded, and WebView's own result decides whether the
        // event is consumed.
        return super.onTouchEvent(event)
    }
}
