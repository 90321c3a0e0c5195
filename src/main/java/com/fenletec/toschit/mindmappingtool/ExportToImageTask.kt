/*
 * Renders a view into a bitmap, shrinks it by a quality divisor and crops empty columns at the
 * left and right. It can add a legend strip below the map and a translation logo, and can make the
 * background transparent before saving the image as a PNG in the shared Pictures collection.
 * exportToImage drives the whole export: it shows a progress dialog whose cancel button cancels
 * the given scope, calls createImage and then saveBitmapAsPng. createImage chains
 * getBitMapFromView, scaling, cutImageAndCallAddLegend (which calls convertLegend) and
 * makeTransparent. Any status other than Completed stops the chain and travels up with a null
 * bitmap, and scope.isActive is checked between stages so a cancel ends as WasCancelled. Progress
 * text reaches the dialog through the publishProgress callback.
 */
package com.fenletec.toschit.mindmappingtool

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.util.size
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.io.AccessDeniedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "ExportToIMG"
/**
 * Shared mutable list read by cutImageAndCallAddLegend and convertLegend; a legend is drawn only
 * when it holds items at the time createImage runs.
 */
val legendList = mutableListOf<LegendItem>()

/**
 * Builds the finished bitmap without saving it; null forcedWidth/forcedHeight let the crop find
 * the content edges itself, while given values cut a centered window of that size.
 */
suspend fun createImage(
    context: Context,
    scope: CoroutineScope,
    drawView: View?,
    keepMapBackground: Boolean,
    quality: Int,
    colorSolution: Boolean,
    rawLegendData: String?,
    legendFontSize: Int,
    forcedHeight: Int?,
    forcedWidth: Int?,
    publishProgress: suspend (String) -> Unit,
    preCreatedBitmap: Bitmap? = null
): Pair<Bitmap?, ExportSuccess> {
    // A pre-created bitmap skips view rendering, so drawView may then be null; without one
    // drawView must be non-null or the !! throws.
    val result: Pair<Bitmap?, ExportSuccess> = preCreatedBitmap?.let {
        Pair(it, ExportSuccess.Completed)
    }
        ?: getBitMapFromView(context, scope, drawView!!, keepMapBackground, colorSolution, publishProgress)

    if (result.second != ExportSuccess.Completed) {
        return Pair(null, result.second)
    }

    if (!scope.isActive) {
        return Pair(null, ExportSuccess.WasCancelled)
    }

    val fullBitmap = result.first!!
    // Both sides are divided by 6 - quality, so quality must stay below 6; for example a 3000x2000
    // render at quality 3 becomes 1000x666, and quality 5 keeps full size.
    val scaledFullBitmap =
        Bitmap.createScaledBitmap(fullBitmap, fullBitmap.width/(6-quality), fullBitmap.height/(6-quality), false)

    if (!scope.isActive) {
        return Pair(null, ExportSuccess.WasCancelled)
    }

    // The crop compares pixels against this color; the top-left pixel stands for the background,
    // except when the map background is dropped with colorSolution, where the render was filled
    // with transparent.
    val backgroundColor = when {
        keepMapBackground -> scaledFullBitmap.getPixel(0, 0)
        !keepMapBackground && colorSolution -> Color.TRANSPARENT
        else -> scaledFullBitmap.getPixel(0,0)
    }

    val cutResult: Pair<Bitmap?, ExportSuccess> = cutImageAndCallAddLegend(
        context,
        scope,
        forcedWidth,
        forcedHeight,
        quality,
        scaledFullBitmap,
        backgroundColor,
        keepMapBackground,
        colorSolution,
        rawLegendData,
        legendFontSize,
        publishProgress
    )

    if (cutResult.second != ExportSuccess.Completed) {
        return Pair(null, cutResult.second)
    }

    if (!scope.isActive) {
        return Pair(null, ExportSuccess.WasCancelled)
    }

    // Transparency is added only when neither flag is set; then the render is RGB_565 without
    // alpha, so its background has to be swapped out pixel by pixel.
    return if (keepMapBackground || colorSolution)
        cutResult
    else
        makeTransparent(context, scope, cutResult.first!!, publishProgress)
}

/**
 * Public entry point for an export; the caller's scope is the one the dialog's cancel button
 * cancels, and the returned status tells how the export ended.
 */
suspend fun exportToImage(
    scope: CoroutineScope,
    context: Context,
    activity: Activity,
    drawView: View,
    keepMapBackground: Boolean,
    quality: Int,
    colorSolution: Boolean,
    rawLegendData: String?,
    legendFontSize: Int,
    compressQuality: Int = 100
): ExportSuccess {

    // On Android 9 and lower a missing write permission is requested, but the request does not
    // block, so the export goes on and a failed write ends as an error status from
    // saveBitmapAsPng.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED &&
        !ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    ) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            120
        )
    }

    val builder = AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.text_export_to_image))
        .setMessage(context.getString(R.string.text_please_wait_a_moment))

    val progressCircle = ProgressBar(context.applicationContext)

    val paramsCircle = RelativeLayout.LayoutParams(100, 100)
    val paramsTextV = RelativeLayout.LayoutParams(500, 100)

    paramsCircle.setMargins(0, 25, 0, 0)
    val linLayout = LinearLayout(context)
    linLayout.orientation = LinearLayout.HORIZONTAL

    val textView = TextView(context)
    textView.textAlignment = View.TEXT_ALIGNMENT_CENTER

    linLayout.addView(progressCircle, paramsCircle)
    linLayout.addView(textView, paramsTextV)

    builder.setView(linLayout)
    // Cancelling the scope makes every later isActive check false, so each stage returns
    // WasCancelled at its next check; the label only reports that this is under way.
    builder.setNegativeButton(context.getString(R.string.word_cancel)) { _, _ ->
        scope.cancel()
        textView.text = context.getString(R.string.is_canceling)
    }
    // The dialog is built and shown on the main thread and cannot be dismissed by back or outside
    // touches, leaving the cancel button as its only control.
    withContext(Dispatchers.Main) {
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        MainActivity.currentOpenDialog = dialog
    }

    // Switches to the main dispatcher so stages may report progress from any thread while the
    // TextView is touched only on the main thread.
    val publishProgress: suspend (String) -> Unit = { stringToShow: String ->
        withContext(Dispatchers.Main) {
            textView.text = stringToShow
        }
    }

    val result = createImage(
        context,
        scope,
        drawView,
        keepMapBackground,
        quality,
        colorSolution,
        rawLegendData,
        legendFontSize,
        null,
        null,
        publishProgress,
    )

    if (result.second != ExportSuccess.Completed) {
        return result.second
    }

    if (!scope.isActive) {
        return ExportSuccess.WasCancelled
    }

    return saveBitmapAsPng(
        context,
        activity,
        scope,
        result.first!!,
        publishProgress,
        compressQuality
    )
}

/**
 * Builds a unique name, writes the PNG on the IO dispatcher and waits for that write before
 * returning its status.
 */
private suspend fun saveBitmapAsPng(
    context: Context,
    activity: Activity,
    scope: CoroutineScope,
    bitmap: Bitmap,
    publishProgress: suspend (String) -> Unit,
    compressQuality: Int
): ExportSuccess {

    publishProgress(context.getString(R.string.text_image_is_saved))

    var fileName = ""
    // Below Q the file is written directly, so it needs the full directory path
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        fileName = File(
            "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath}${File.separator}Entendering"
        ).let { dir ->
            when {
                // If the folder neither exists nor can be created, nothing is written and
                // NotCreated is returned.
                dir.exists() ||
                dir.mkdirs() -> {
                    dir.path + File.separator
                }
                else -> {
                    return ExportSuccess.NotCreated
                }
            }
        }
    }

    // Path and quote characters in the map name are swapped for dots or spaces, and the current
    // milliseconds are appended so repeated exports get distinct names; a map named A/B:C gives
    // A.B C, then the millis, then .png.
    fileName += "${
        currentMap.name.replace('/', '.')
            .replace('“', ' ')
            .replace('\"', ' ')
            .replace(':', ' ')
            .replace('\\', '.')
    }${System.currentTimeMillis()}.png"

    val filePath = File(fileName)

    // The write runs in its own scope, not in the export scope, so a cancel after this point does
    // not stop the save; join waits for it, and every branch of the try sets result before the job
    // ends.
    var result: ExportSuccess? = null
    val savingJob = CoroutineScope(Dispatchers.IO).launch {
        try {
            val fos: OutputStream
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below Q the file goes straight to the public folder; from Q on fileName is only
                // a display name and the MediaStore entry picks the folder through RELATIVE_PATH.
                filePath.createNewFile()
                fos = FileOutputStream(filePath)
            } else {
                val resolver = activity.contentResolver
                val contentValues = ContentValues()
                contentValues.put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    fileName
                )
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                contentValues.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "Pictures${File.separator}Entendering"
                )

                // A null URI or stream makes !! throw, which the general Exception handler turns
                // into Error.
                val imageUri =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!
                fos = resolver.openOutputStream(imageUri)!!
            }

            // use closes the stream even when compress throws; compress returns false when
            // encoding fails, which becomes Error below.
            val saved = fos.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, compressQuality, fos).also { fos.flush() }
            }
            // On Q and later the media entry is already in the gallery, and fileName is no path
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) scanGallery(context, filePath.absolutePath)

            result = if (!saved)
                ExportSuccess.Error
            else
                ExportSuccess.Completed

        } catch (e: AccessDeniedException) {
            result = ExportSuccess.NoAccess
        } catch (e: Exception) {
            if (useAnalytics) {
                recordException(e)
            }
            Log.e(TAG, e.message ?: "")
            result = ExportSuccess.Error
        }
    }
    savingJob.join()
    return result!!
}

/**
 * Asks the media scanner to index the written file so gallery apps list it; the completion
 * callback is ignored, and a failure only shows a toast and is recorded.
 */
private fun scanGallery(context: Context, fileName: String) {
    try {
        val files = arrayOf(fileName)
        MediaScannerConnection.scanFile(context, files, null) { _, _ -> }
    } catch (ex: Exception) {
        ex.printStackTrace()
        Toast.makeText(
            context,
            context.getString(R.string.text_error_scanning_gallery),
            Toast.LENGTH_LONG
        ).show()
        if (useAnalytics) {
            recordException(ex)
        }
    }
}

/**
 * Makes a copy with alpha where every pixel exactly equal to the top-left pixel becomes
 * transparent and all others are copied; blended edge pixels that differ slightly keep their
 * color.
 */
private suspend fun makeTransparent(
    context: Context,
    scope: CoroutineScope,
    bitmap: Bitmap,
    publishProgress: suspend (String) -> Unit
): Pair<Bitmap?, ExportSuccess> {
    val transparentBitmap: Bitmap = try {
        Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        if (useAnalytics) {
            recordException(e)
        }
        Log.e(TAG, e.message, e)
        return Pair(null, ExportSuccess.Error)
    }
    val backgroundColor = bitmap.getPixel(0, 0)

    // # Transparentify
    for (x in 0 until bitmap.width) {
        for (y in 0 until bitmap.height) {
            if (bitmap.getPixel(x, y) == backgroundColor) {
                transparentBitmap.setPixel(x, y, Color.TRANSPARENT)
            } else {
                transparentBitmap.setPixel(x, y, bitmap.getPixel(x, y))
            }
        }
        // Progress is reported once per column; for a width of 1000, column 500 shows 50%, and the
        // last column shows 99%.
        publishProgress(
            "${context.getString(R.string.text_removing_background)} ${((x.toDouble() / bitmap.width) * 100).toInt()}%"
        )
        // Stopping ends the column loop early, and the half-filled bitmap is then discarded by the
        // check below.
        if (!scope.isActive) {
            break
        }
    }
    if (!scope.isActive) {
        return Pair(null, ExportSuccess.WasCancelled)
    }
    return Pair(transparentBitmap, ExportSuccess.Completed)
}

/**
 * Renders the view at its own size; ARGB_8888 keeps alpha for colorSolution, while RGB_565 has no
 * alpha and needs half the memory, and running out of memory maps to TooBigForCombination.
 */
private suspend fun getBitMapFromView(
    context: Context,
    scope: CoroutineScope,
    view: View,
    keepMapBackground: Boolean,
    colorSolution: Boolean,
    publishProgress: suspend (String) -> Unit
): Pair<Bitmap?, ExportSuccess> {
    var progress = 0
    val progressText = context.getString(R.string.text_create_image)

    publishProgress("$progressText $progress%")

    val returnedBitmap: Bitmap =
        try {
            Bitmap.createBitmap(
                view.width,
                view.height,
                if (colorSolution) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            )
        } catch (e: OutOfMemoryError) {
            return Pair(null, ExportSuccess.TooBigForCombination)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            showAlertDialog(context, e.message!!)
            return Pair(null, ExportSuccess.Error)
        }
    val canvas = Canvas(returnedBitmap)
    val bgDrawable = view.background

    if (!scope.isActive) {
        return Pair(null, ExportSuccess.WasCancelled)
    }

    // The view's background drawable is used when present; otherwise the fill is the map color,
    // transparent, or a fixed dark gray that makeTransparent later removes when neither flag is
    // set.
    if (bgDrawable != null) {
        bgDrawable.draw(canvas)
    } else {
        canvas.drawColor(
            if (keepMapBackground)
                currentMap.backgroundColorInt
            else {
                if (colorSolution) {
                    Color.TRANSPARENT
                } else {
                    Color.rgb(18, 19, 20)
                }
            }
        )
    }

    // These percentages are fixed steps around the drawing, not measured progress.
    progress = 60
    publishProgress("$progressText $progress%")

    // The view content must be drawn after the background fill so it lands on top of it.
    view.draw(canvas)

    progress = 80
    publishProgress("$progressText $progress%")
    progress = 100
    publishProgress("$progressText $progress%")

    return Pair(returnedBitmap, ExportSuccess.Completed)
}

/**
 * Same rendering as getBitMapFromView with no progress, no cancel checks and no dialog; an
 * Exception while allocating returns null.
 */
fun getBitMapFromViewSynchronized(
    context: Context,
    view: View,
    keepMapBackground: Boolean,
    colorSolution: Boolean
): Bitmap? {

    val returnedBitmap: Bitmap =
        try {
            Bitmap.createBitmap(
                view.width,
                view.height,
                if (colorSolution) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            return null
        }
    val canvas = Canvas(returnedBitmap)
    val bgDrawable = view.background

    if (bgDrawable != null) {
        bgDrawable.draw(canvas)
    } else {
        canvas.drawColor(
            if (keepMapBackground)
                currentMap.backgroundColorInt
            else {
                if (colorSolution) {
                    Color.TRANSPARENT
                } else {
                    Color.rgb(18, 19, 20)
                }
            }
        )
    }

    view.draw(canvas)

    return returnedBitmap
}

/**
 * Crops the map to its content or to forced sizes, then stacks the legend below it and can draw
 * the translation logo.
 */
private suspend fun cutImageAndCallAddLegend(
    context: Context,
    scope: CoroutineScope,
    forcedWidth: Int?,
    forcedHeight: Int?,
    quality: Int,
    bitmap: Bitmap,
    backgroundColor: Int,
    keepMapBackground: Boolean,
    colorSolution: Boolean,
    rawLegendData: String?,
    nodeTextSize: Int,
    publishProgress: suspend (String) -> Unit
): Pair<Bitmap?, ExportSuccess> {
    try {
        // Both edges start at the center, so an image with no pixel differing from the background
        // keeps startX equal to endX; createBitmap then gets width 0, throws, and the handler
        // returns Error.
        var startX = (bitmap.width / 2)
        var endX = (bitmap.width / 2)

        var progress = 0

        // A forced width cuts a window centered on the bitmap, e.g. width 1000 and forced 600 give
        // 200 to 800; a window wider than the bitmap gives a negative start, which createBitmap
        // rejects, ending as Error.
        if (forcedWidth != null) {
            // startX
            startX -= forcedWidth / 2

            // endX
            endX += forcedWidth / 2
        }
        else {

            // Left side
            outerLoop@ for (x in 0 until bitmap.width / 2 step 5) {
                for (y in 0 until bitmap.height step 6) {
                    if (bitmap.getPixel(x, y) != backgroundColor) {
                        startX = x
                        break@outerLoop
                    }
                }
                // This reduces to 100 * x / width, reaching 50 at the center; for width 1000,
                // column 250 gives 25%, and only increases are published.
                val progressMax = ((((x.toDouble()) / 5) / (bitmap.width.toDouble() / 10)) * 50).toInt()
                if (progress < progressMax) {
                    progress = progressMax
                    publishProgress("${context.getString(R.string.text_cutting_image)} $progressMax%")
                }
                if (!scope.isActive) {
                    break
                }
            }
            if (!scope.isActive) {
                return Pair(null, ExportSuccess.WasCancelled)
            }
            publishProgress("${context.getString(R.string.text_cutting_image)} 50%")

            // Right side
            outerLoop@ for (x in bitmap.width - 1 downTo bitmap.width / 2 step 5) {
                for (y in 0 until bitmap.height step 6) {
                    if (bitmap.getPixel(x, y) != backgroundColor) {
                        endX = x
                        break@outerLoop
                    }
                }
                // This reduces to 100 * (width - x) / width + 50; for width 1000, column 750 gives
                // 75%.
                val progressMax = ((((bitmap.width / 5.0) - (x / 5.0)) / (bitmap.width / 10.0)) * 50).toInt() + 50
                if (progress < progressMax) {
                    progress = progressMax
                    publishProgress("${context.getString(R.string.text_cutting_image)} $progressMax%")
                }

                if (!scope.isActive) {
                    break
                }
            }
            if (!scope.isActive) {
                return Pair(null, ExportSuccess.WasCancelled)
            }
            progress = 100
            publishProgress("${context.getString(R.string.text_cutting_image)} $progress%")
            // Adds a 19 pixel margin on each side where more than 51 pixels remain to the bitmap
            // edge, so content is not cut flush.
            if (startX > 51) startX -= 19
            if (endX + 51 < bitmap.width) endX += 19
        }

        Log.w(TAG, "height: ${bitmap.height}")
        // A forced height is centered vertically; without one the full height from row 0 is kept.
        val startY: Int = forcedHeight?.let {
            (bitmap.height - forcedHeight) / 2
        }
            ?: 0

        val choppedBitmap = Bitmap.createBitmap(
            bitmap,
            startX,
            startY,
            endX - startX,
            forcedHeight ?: bitmap.height
        )

        // With no legend items and no translation logo to draw, the cropped map is already the
        // result.
        if (legendList.size <= 0 && (!showTranslatedMap || translatedMapFields.size <= 0)) {
            return Pair(choppedBitmap, ExportSuccess.Completed)
        }

        // The legend is built only with both raw data and items, and it gets the cropped width so
        // both parts line up.
        val legendResult: Pair<Bitmap?, ExportSuccess>? =
            if (rawLegendData == null || legendList.size <= 0) {
                null
            } else {
                convertLegend(
                    context,
                    scope,
                    rawLegendData,
                    nodeTextSize,
                    quality,
                    endX - startX,
                    keepMapBackground,
                    publishProgress
                )
            }

        if (legendResult != null && legendResult.second != ExportSuccess.Completed) {
            return Pair(null, legendResult.second)
        }

        val legendBitmap = legendResult?.first
        val legendBitmapHeight = if (legendResult != null) legendBitmap!!.height else 0

        // Only a kept background without colorSolution can drop alpha; every other case needs
        // alpha so transparent areas survive.
        val combinedBitMap = Bitmap.createBitmap(
            choppedBitmap.width,
            choppedBitmap.height + legendBitmapHeight,
            if (!colorSolution && keepMapBackground)
                Bitmap.Config.RGB_565
            else
                Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(combinedBitMap)
        val paint = Paint()

        canvas.drawBitmap(
            choppedBitmap,
            Rect(0, 0, choppedBitmap.width, choppedBitmap.height),
            Rect(0, 0, choppedBitmap.width, choppedBitmap.height),
            paint
        )

        if (!scope.isActive) {
            return Pair(null, ExportSuccess.WasCancelled)
        }

        if (showTranslatedMap && translatedMapFields.size > 0) {

            val logo = BitmapFactory.decodeResource(
                context.resources, R.drawable.google_translate_color_short
            )

            val logoRectSrc = Rect(
                0,
                0,
                logo.width,
                logo.height
            )
            // The horizontal shift of (endX + startX - width) / 2 centers the logo on the center
            // of the uncropped bitmap; for width 1000, startX 100 and endX 700 the logo centers at
            // 400 in the 600 wide crop, bottom-aligned on the map part.
            val logoRectDst = Rect(
                (choppedBitmap.width / 2) - (logo.width / 2) - ((endX - (bitmap.width / 2) - ((bitmap.width / 2) - startX)) / 2),
                choppedBitmap.height - logo.height,
                (choppedBitmap.width / 2) + (logo.width / 2) - ((endX - (bitmap.width / 2) - ((bitmap.width / 2) - startX)) / 2),
                choppedBitmap.height
            )
            canvas.drawBitmap(logo, logoRectSrc, logoRectDst, paint)
        }

        return if (legendResult == null) {
            Pair(combinedBitMap, ExportSuccess.Completed)
        } else {
            publishProgress(context.getString(R.string.combining_bitmaps))
            // The legend goes directly under the map part, in the extra height reserved when
            // combinedBitMap was created.
            canvas.drawBitmap(
                legendBitmap!!,
                Rect(
                    0,
                    0,
                    legendBitmap.width,
                    legendBitmap.height
                ),
                Rect(
                    0,
                    choppedBitmap.height,
                    legendBitmap.width,
                    choppedBitmap.height + legendBitmap.height
                ),
                paint
            )
            Pair(combinedBitMap, ExportSuccess.Completed)
        }
    }
    catch (e: OutOfMemoryError) {
        // This also catches allocation failures inside convertLegend, since that call runs inside
        // this try.
        return Pair(null, ExportSuccess.TooBigForCombination)
    }
    catch (e: Exception) {
        if (useAnalytics) {
            recordException(e)
        }
        Log.e(TAG, e.message, e)
        return Pair(null, ExportSuccess.Error)
    }
}

/**
 * Draws legend items left to right, each as a colored dash, a colored box and text, wrapping to a
 * new row when the next item would pass the width.
 */
private suspend fun convertLegend(
    context: Context,
    scope: CoroutineScope,
    rawLegendData: String,
    nodeTextSize: Int,
    quality: Int,
    width: Int,
    keepMapBackground: Boolean,
    publishProgress: suspend (String) -> Unit
): Pair<Bitmap?, ExportSuccess> {

    publishProgress("${context.getString(R.string.text_add_legend)} 0%")

    val showLegendContainer = LinearLayout(context)
    showLegendContainer.orientation = LinearLayout.VERTICAL

    // rows, column, leftBound
    var rows = 1
    var columns = 0
    var leftBound = 0

    // Uses the same divisor as the map scaling so legend text matches the scaled map; nodeTextSize
    // 48 at quality 3 gives text size 16 and a row step of (48 + 4) / 3 = 17.
    val translateFactor = 6 - quality

    val textSizeF = nodeTextSize.toFloat() / translateFactor.toFloat()
    val rowIncreaseHeight = (nodeTextSize + (nodeTextSize / 12)) / translateFactor
    // Room for one row per item, the most rows the wrapping can produce; the unused part is cut
    // off at the end.
    val height: Int = rowIncreaseHeight * legendList.size + 4

    val returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(returnedBitmap)
    if (keepMapBackground) {
        canvas.drawColor(currentMap.backgroundColorInt)
    }

    //Line
    val paint = Paint()
    paint.style = Paint.Style.FILL

    // Legend
    paint.textSize = textSizeF
    val boundsTemp = Rect()
    // Measures only the dash character, the first of the two characters; that width advances
    // leftBound after each dash.
    paint.getTextBounds("— ", 0, 1, boundsTemp)
    // Shares leftBound, rows and columns with the loop below and advances leftBound past each item
    // it draws.
    fun addLegendItem(legendItem: LegendItem, bounds: Rect) {

        // Increase count
        columns++

        // Line
        paint.color = legendItem.line
        canvas.drawText(
            "— ",
            leftBound.toFloat(),
            (rowIncreaseHeight * rows).toFloat(),
            paint
        )
        // Increase x position of next textView
        leftBound += boundsTemp.width() + 2

        // Background
        paint.color = legendItem.background
        // The box spans from one text size above the baseline to a quarter of the gap between row
        // step and text size below it.
        canvas.drawRect(
            Rect(
                leftBound,
                (rowIncreaseHeight * rows) - textSizeF.toInt(),
                leftBound + bounds.width(),
                (rowIncreaseHeight * rows) + (rowIncreaseHeight - textSizeF.toInt()) / 4
            ),
            paint
        )

        // Text
        paint.color = legendItem.textColor
        canvas.drawText(
            legendItem.text,
            leftBound.toFloat(),
            (rowIncreaseHeight * rows).toFloat(),
            paint
        )
        // Increase x position of next textView
        leftBound += bounds.width()

        // Empty space
        leftBound += 8
    }

    for (i in legendList.indices) {
        if (!scope.isActive) {
            break
        }

        val legendItem = legendList[i]

        val progressText = "${context.getString(R.string.text_add_legend)}"

        // The value comes from the item count and the raw data length; 10 items and 200 characters
        // give 85 - 4.25, truncated to 80, plus 15, for 95%.
        val progress = ((85 - (legendList.size.toDouble() / rawLegendData.length.toDouble()) * 85)
            .toInt()) + 15
        publishProgress("$progressText $progress%")

        val bounds = Rect()
        paint.getTextBounds(
            legendItem.text,
            0,
            legendItem.text.length,
            bounds
        )

        // Width calculation
        if (columns != 0 && (leftBound + 4) + bounds.width() + boundsTemp.width() > width) {
            rows++
            leftBound = 0
            columns = 0
        }
        addLegendItem(legendItem, bounds)
    }
    if (!scope.isActive) {
        return Pair(null, ExportSuccess.WasCancelled)
    }
    // Keeps only the rows actually used plus 4 pixels of padding.
    return Pair(
        Bitmap.createBitmap(
            returnedBitmap,
            0,
            0,
            returnedBitmap.width,
            (rowIncreaseHeight * rows) + 4
        ),
        ExportSuccess.Completed
    )
}
