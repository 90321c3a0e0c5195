/*
 * Pans the map layout on one-finger scroll gestures, but only while MainActivity.mapZoomedIn is
 * 1.0. MainActivity.movingX and movingY are shared state that lock each axis to the sign of its
 * first scroll step. A sharp change in distance resets that lock. Each accepted step adds twice
 * the distance to currentMap's moveX or moveY. It also shifts the layout's translation the
 * opposite way by that amount times mapScale, so the stored offset and the view move together.
 */
package com.fenletec.toschit.mindmappingtool

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.RelativeLayout
import kotlin.math.abs

class MyGestureListener(private val mapLayout: RelativeLayout) : GestureDetector.SimpleOnGestureListener(){
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // One finger in both events gives 1 + 1 - 1 = 1. Any extra pointer makes it 2 or more,
        // which blocks panning below. Without the first event (it went elsewhere), e2 counts twice.
        val fingers = ((e1 ?: e2).pointerCount + e2.pointerCount).minus(1)

        // At any other zoom value the gesture moves nothing but is still reported as consumed.
        if (MainActivity.mapZoomedIn==1.0f) {

            // Zero means no direction is locked, so this step's sign becomes the direction for the
            // X axis.
            if (MainActivity.movingX == 0.0f) {
                MainActivity.movingX = distanceX
            }

            // ignore implausibly large jumps
            if(abs(distanceX)>1000) {
                // Returning here also skips the reset checks below, so the tracked direction stays
                // as it was.
                return true
            }

            // For example, with movingX 5, distanceX 3 and mapScale 0.5, movingX becomes 3, moveX
            // grows by 6 and translationX drops by 3. A distanceX of -3 in this state moves
            // nothing.
            if (MainActivity.movingX > 0.0f && fingers<2) {
                if (distanceX>0.0f) {
                    MainActivity.movingX = distanceX
                    val map = currentMap // when distanceX = 0 no move
                    map.moveX = map.moveX + distanceX*2
                    mapLayout.translationX = mapLayout.translationX - distanceX * map.mapScale * 2
                }
            }
            if (MainActivity.movingX < 0.0f && fingers<2) {
                if (distanceX<0.0f) {
                    MainActivity.movingX = distanceX
                    val map = currentMap
                    map.moveX = map.moveX + distanceX*2
                    mapLayout.translationX = mapLayout.translationX - distanceX * map.mapScale * 2
                }
            }
            if (MainActivity.movingY == 0.0f) {
                MainActivity.movingY = distanceY
            }
            // The Y axis follows the same rules as X, independently, so a diagonal scroll can pan
            // one axis and drop the other.
            if (MainActivity.movingY > 0.0f && fingers<2) {
                if (distanceY>0.0f) {
                    MainActivity.movingY = distanceY
                    val map = currentMap  // when distanceY = 0 no move
                    map.moveY = map.moveY + distanceY*2
                    mapLayout.translationY = mapLayout.translationY - distanceY * map.mapScale * 2
                }
            }
            if (MainActivity.movingY < 0.0f && fingers<2) {
                if (distanceY<0.0f) {
                    MainActivity.movingY = distanceY
                    val map = currentMap
                    map.moveY = map.moveY + distanceY*2
                    mapLayout.translationY = mapLayout.translationY - distanceY * map.mapScale * 2
                }
            }

            // reset the tracked direction when the scroll distance changes sharply
            if (abs(distanceX) > abs(MainActivity.movingX) * 2) {
                // An applied step sets movingX to distanceX, so this fires only for a dropped
                // step. For example, with movingX 3 and distanceX -8, the step is dropped, and
                // because 8 > 6 the lock clears.
                MainActivity.movingX = 0.0f
            }
            if (abs(distanceY) > abs(MainActivity.movingY) * 2) {
                MainActivity.movingY = 0.0f
            }
        }
        // Both exits return true, so the scroll always counts as handled.
        return true
    }
}
