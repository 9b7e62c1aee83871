/*
 * Turns a photo (camera shot or gallery pick) into a JPEG small enough to send for recognition:
 * decoded with a power-of-two sample size, scaled so its longer side is at most MAX_SIDE, turned
 * upright by its EXIF orientation, compressed and encoded as Base64 without line breaks.
 */
package com.example.itemfinder.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * 图片压缩：拍照/相册图 → 限制边长的 JPEG → base64，供拍照识别上传。
 */
object ImageCompressor {

    private const val TAG = "ImageCompressor"
    private const val MAX_SIDE = 1280
    private const val JPEG_QUALITY = 80

    /** 压缩结果：base64 正文与其媒体类型。 */
    class Compressed(val base64: String, val mimeType: String)

    /** 在 IO 线程读取并压缩 [uri] 指向的图片；读取或解码失败返回 null。 */
    suspend fun compressToBase64(context: Context, uri: Uri): Compressed? = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            if (longest <= 0) return@withContext null
            var sample = 1
            while (longest / (sample * 2) >= MAX_SIDE) sample *= 2
            val decoded = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return@withContext null
            val degrees = resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
            val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
            val matrix = Matrix().apply {
                postScale(scale, scale)
                postRotate(degrees.toFloat())
            }
            val bitmap = if (scale < 1f || degrees != 0) {
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            } else decoded
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            Compressed(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "image/jpeg")
        } catch (e: Exception) {
            Log.e(TAG, "图片压缩失败: ${e.message}", e)
            null
        }
    }
}
