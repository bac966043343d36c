/*
 * Stand-in for the uCrop library's crop screen; it shows no crop handles. It reads the source image,
 * cuts the centred largest area of the asked aspect ratio, scales it down to fit the maximum result size,
 * writes it to the destination in the asked format and quality, and finishes RESULT_OK with the output URI,
 * or UCrop.RESULT_ERROR with the error when the source can't be read or the destination written.
 */
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.IOException
import kotlin.math.roundToInt

class UCropActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val source = intent.getParcelableExtra<Uri>(UCrop.EXTRA_SOURCE)!!
            val output = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT)!!
            val image = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Cannot read image $source")

            val ratio = intent.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0f) / intent.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0f)
            var width = image.width
            var height = image.height
            if (ratio > 0f && ratio.isFinite()) {
                if (width > height * ratio) width = (height * ratio).roundToInt() else height = (width / ratio).roundToInt()
            }
            val scale = minOf(
                1f,
                intent.getIntExtra(UCrop.EXTRA_MAX_WIDTH, width).toFloat() / width,
                intent.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, height).toFloat() / height
            )
            val cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
            val result = Bitmap.createScaledBitmap(
                cropped, maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), true
            )
            val format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(UCrop.EXTRA_FORMAT) ?: "JPEG")
            val stream = contentResolver.openOutputStream(output) ?: throw IOException("Cannot write $output")
            stream.use { result.compress(format, intent.getIntExtra(UCrop.EXTRA_QUALITY, 90), it) }
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT, output))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        }
        // Finishes within onCreate, so the result is set as soon as the activity is created; the
        // real uCrop screen waits for the user to confirm the crop.
        finish()
    }
}
