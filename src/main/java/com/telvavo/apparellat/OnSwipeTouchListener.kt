/*
 * Turns touches on a view into left or right swipe callbacks through a GestureDetector that
 * classifies each fling. Subclasses override onSwipeRight and onSwipeLeft, which do nothing by
 * default.
 */
package com.telvavo.apparellat

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class OnSwipeTouchListener(context: Context) : View.OnTouchListener
{

    private val gestureDetector: GestureDetector

    init
    {
        gestureDetector = GestureDetector(context, GestureListener())
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean
    {
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener()
    {

        private val SWIPE_DISTANCE_THRESHOLD = 100
        private val SWIPE_VELOCITY_THRESHOLD = 100

        /**
         * Claiming the down event lets the detector keep tracking the gesture, so it can report a
         * fling.
         */
        override fun onDown(e: MotionEvent): Boolean
        {
            return true
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean
        {
            val distanceX = e2.x - e1.x
            val distanceY = e2.y - e1.y
            // A swipe needs mostly horizontal motion of over 100 px at over 100 px per second. For
            // example, x 50 to x 200 with 30 px vertical drift at 500 px/s counts as a right
            // swipe.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
            {
                if (distanceX > 0)
                    onSwipeRight()
                else
                    onSwipeLeft()
                // Returning true marks the fling as consumed; other flings return false.
                return true
            }

            return false
        }
    }

    open fun onSwipeRight()
    {
    }

    open fun onSwipeLeft()
    {
    }

}
