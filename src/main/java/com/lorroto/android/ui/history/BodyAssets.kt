/*
 * Lazily reads the APK assets behind the 3D body view: the model and hair are decoded once and
 * memoised, while bitmaps are reopened and decoded on every call.
 */
package com.lorroto.android.ui.history

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.lorroto.core.BodyAttachment
import com.lorroto.core.BodyModel

/**
 * Loads the body assets shipped in the APK's assets. Each file is optional: a missing or unreadable
 * triangle model leaves the drawn outline showing. Results, failures included, are cached.
 */
object BodyAssets {
    private const val TAG = "LorrotoBody"

    /**
     * Null means no load has been tried yet; after that it holds either the decoded value or the
     * caught exception, so a missing file is never retried.
     */
    @Volatile private var model: Result<BodyModel>? = null
    @Volatile private var hair: Result<BodyAttachment>? = null

    fun model(context: Context): BodyModel? {
        model?.let { return it.getOrNull() }
        // Double-checked: the second read under the lock stops two threads that both saw null from
        // decoding twice, and model and hair share this lock.
        synchronized(this) {
            model?.let { return it.getOrNull() }
            val loaded = runCatching {
                context.assets.open("BodyModel.bin").use { BodyModel.decode(it.readBytes()) }
            }
            loaded.exceptionOrNull()?.let {
                Log.w(TAG, "BodyModel.bin unavailable; using the drawn 2D outline", it)
            }
            model = loaded
            return loaded.getOrNull()
        }
    }

    fun hair(context: Context): BodyAttachment? {
        hair?.let { return it.getOrNull() }
        synchronized(this) {
            hair?.let { return it.getOrNull() }
            val loaded = runCatching {
                BodyAttachment.decode(context.assets.open("BodyHair.json").bufferedReader().use { it.readText() })
            }
            hair = loaded
            return loaded.getOrNull()
        }
    }

    fun bitmap(context: Context, name: String): Bitmap? = runCatching {
        context.assets.open(name).use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
