/*
 * Stand-in for the uCrop library (com.yalantis.ucrop), which no registry reached here serves.
 * It has only the members that MainActivity calls. getIntent starts the crop screen, UCropActivity,
 * which does the cropping; the crop-handle settings of Options have no screen to act on here.
 */
package com.yalantis.ucrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle

class UCrop private constructor(source: Uri, destination: Uri) {

    private val extras = Bundle().apply {
        putParcelable(EXTRA_SOURCE, source)
        putParcelable(EXTRA_OUTPUT, destination)
    }

    fun withAspectRatio(x: Float, y: Float) = apply {
        extras.putFloat(EXTRA_ASPECT_X, x)
        extras.putFloat(EXTRA_ASPECT_Y, y)
    }

    fun withMaxResultSize(width: Int, height: Int) = apply {
        extras.putInt(EXTRA_MAX_WIDTH, width)
        extras.putInt(EXTRA_MAX_HEIGHT, height)
    }

    fun withOptions(options: Options) = apply { extras.putAll(options.extras) }

    fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java).putExtras(extras)

    class Options {
        internal val extras = Bundle()

        fun setCompressionFormat(format: Bitmap.CompressFormat) = extras.putString(EXTRA_FORMAT, format.name)
        fun setCompressionQuality(quality: Int) = extras.putInt(EXTRA_QUALITY, quality)
        fun setHideBottomControls(hide: Boolean) {}
        fun setFreeStyleCropEnabled(enabled: Boolean) {}
        fun setShowCropFrame(show: Boolean) {}
        fun setShowCropGrid(show: Boolean) {}
    }

    companion object {
        /**
         * In this stub it equals RESULT_FIRST_USER, which is 1, whereas uCrop's own RESULT_ERROR
         * is 96.
         */
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER

        internal const val EXTRA_SOURCE = "ucrop.source"
        internal const val EXTRA_OUTPUT = "ucrop.output"
        internal const val EXTRA_ERROR = "ucrop.error"
        internal const val EXTRA_ASPECT_X = "ucrop.aspect_x"
        internal const val EXTRA_ASPECT_Y = "ucrop.aspect_y"
        internal const val EXTRA_MAX_WIDTH = "ucrop.max_width"
        internal const val EXTRA_MAX_HEIGHT = "ucrop.max_height"
        internal const val EXTRA_FORMAT = "ucrop.format"
        internal const val EXTRA_QUALITY = "ucrop.quality"

        fun of(source: Uri, destination: Uri) = UCrop(source, destination)

        @Suppress("DEPRECATION")
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT)

        @Suppress("DEPRECATION")
        fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as Throwable?
    }
}
