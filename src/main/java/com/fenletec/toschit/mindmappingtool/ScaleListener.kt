/*
 * Pinch-zoom handler for the map layout. Each scale event multiplies the current map's mapScale,
 * clamps it, scales the layout's translation by the same factor and applies the result as scaleX
 * and scaleY. MainActivity.mapZoomedIn records the direction of the ongoing gesture, so small
 * opposite jitters are ignored.
 */
package com.fenletec.toschit.mindmappingtool

import android.content.Context
import android.view.ScaleGestureDetector
import android.widget.RelativeLayout
import kotlin.math.abs

class ScaleListener(val context: Context, private val mapLayout: RelativeLayout) : ScaleGestureDetector.SimpleOnScaleGestureListener(){

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        if(detector.scaleFactor != 1f){
            // A value of 1 means no direction is recorded yet, so the first factor sets it.
            if(MainActivity.mapZoomedIn == 1f){ MainActivity.mapZoomedIn = detector.scaleFactor }

            var before = currentMap.mapScale

            if(detector.scaleFactor > 1f && MainActivity.mapZoomedIn > 1f){
                MainActivity.mapZoomedIn = detector.scaleFactor
                if(currentMap.mapScale < 20f){
                    currentMap.mapScale *= detector.scaleFactor
                    // Clamps to between 12/180 (about 0.067) and 180.
                    currentMap.mapScale = ((1f / 180f * 12f).coerceAtLeast(currentMap.mapScale.coerceAtMost(180f*1f)))
                    if(currentMap.mapScale != before){
                        mapLayout.translationX *= detector.scaleFactor
                        mapLayout.translationY *= detector.scaleFactor
                    }
                }
            }
            else if (detector.scaleFactor < 1f && MainActivity.mapZoomedIn < 1f){
                MainActivity.mapZoomedIn = detector.scaleFactor
                if(currentMap.mapScale > 0f){
                    currentMap.mapScale *= detector.scaleFactor
                    // Clamped as when zooming in.
                    currentMap.mapScale = ((1f / 180f * 12f).coerceAtLeast(currentMap.mapScale.coerceAtMost(180f*1f)))
                    if(currentMap.mapScale != before){
                        mapLayout.translationX *= detector.scaleFactor
                        mapLayout.translationY *= detector.scaleFactor
                    }
                }
            }
            else{
                // Reverses only on a clear swing: with 1.02 recorded, a factor of 0.96 (0.04 >
                // 0.03) resets it to 1, while 0.99 is ignored.
                if(abs(detector.scaleFactor-1f) > abs(MainActivity.mapZoomedIn-1f)*1.5f){
                    MainActivity.mapZoomedIn = 1f
                }
            }
        }

        mapLayout.scaleX = currentMap.mapScale
        mapLayout.scaleY = currentMap.mapScale

        // Returning true makes the detector measure the next factor from this event.
        return true
    }
}
