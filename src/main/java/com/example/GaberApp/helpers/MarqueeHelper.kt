package com.example.GaberApp.helpers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.HorizontalScrollView
import android.widget.TextView

object MarqueeHelper {

    fun applyHorizontalScroll(
        scrollView: HorizontalScrollView,
        speedPerPixel: Long = 20L,      // semakin kecil, semakin cepat
        initialDelayMillis: Long = 2000, // Jeda sebelum animasi pertama dimulai
        loopDelayMillis: Long = 2000     // Jeda setelah scroll (sebelum scroll ulang)
    ) {
        // Posted so the scroll view has been laid out; before layout its width is 0.
        scrollView.post {
            // Only a TextView as the first child is animated; anything else returns without
            // effect.
            val textView = scrollView.getChildAt(0) as? TextView ?: return@post
            val textWidth = textView.paint.measureText(textView.text.toString()).toInt()
            val scrollViewWidth = scrollView.width
            // Example: 500 px of text in a 300 px view scrolls 200 px, taking 20 × 200 = 4000 ms.
            val scrollDistance = textWidth - scrollViewWidth

            // Text that fits needs no scrolling, so no animator is made.
            if (scrollDistance > 0) {
                val animator = ObjectAnimator.ofInt(scrollView, "scrollX", 0, scrollDistance).apply {
                    duration = speedPerPixel * scrollDistance
                    interpolator = LinearInterpolator()
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    // Applies only to the first run; later loops wait through the repeat listener.
                    startDelay = initialDelayMillis // jeda sebelum animasi dimulai
                }

                // Tambahkan jeda antar loop
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                        // Holds at each restart for loopDelayMillis before the next scroll.
                        animator.pause()
                        scrollView.postDelayed({
                            animator.resume()
                        }, loopDelayMillis)
                    }

                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                })

                animator.start()

                // Stops with the view leaving its window, so the animator holds neither the view nor
                // its screen, and starts over when the view comes back.
                scrollView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) { animator.start() }
                    override fun onViewDetachedFromWindow(v: View) { animator.cancel() }
                })
            }
        }
    }
}
