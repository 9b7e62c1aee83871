/*
 * Copies picked images into a private cache staging folder and uploads image bytes as a multipart
 * "file" part, returning the server's fileUrl. stageImage sweeps old staged files, copies the
 * picked uri through copyToStaging, and returns a file uri, or the original uri if copying fails.
 * discardStaged later deletes only files that isStagedFile accepts. uploadImage turns every
 * failure into null rather than throwing.
 */
package com.example.itemfinder.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.network.FileApiService
import com.example.itemfinder.network.NetworkConfig
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class FileRepository {
    private val TAG = "FileRepository"

    /**
     * Read from NetworkConfig on every access, so the repository always uses whichever service
     * instance is current.
     */
    private val fileApiService: FileApiService
        get() = NetworkConfig.fileApiService

    /**
     * 上传图片到服务器
     */
    suspend fun uploadImage(
        context: Context,
        resourceUri: Uri,
        expected: RequestSession? = null
    ): String? {
        return withContext(Dispatchers.IO) {
            try {
                val inputStream = context.contentResolver.openInputStream(resourceUri)
                    ?: throw IOException("无法读取所选图片")
                val bytes = inputStream.use { it.readBytes() }
                // MIME type falls back in order: resolver type, then the last path segment's
                // extension (for example "photo.PNG" gives image/png), then image/jpeg.
                val mimeType = context.contentResolver.getType(resourceUri)
                    ?: mimeForName(resourceUri.lastPathSegment)
                    ?: "image/jpeg"
                val fileName = buildFileName(mimeType)

                val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("file", fileName, requestBody)

                val response = fileApiService.uploadFile(part, expected)
                // Counts as success only when the HTTP status is successful and the body's own
                // code is 200.
                if (response.isSuccessful && response.body()?.code == 200) {
                    // A non-string fileUrl makes this cast throw, so the catch below turns it into
                    // null.
                    val fileUrl = response.body()?.data?.get("fileUrl") as String?
                    Log.d(TAG, "上传图片成功: $fileUrl")
                    fileUrl
                } else {
                    Log.e(TAG, "上传图片失败: ${response.body()?.message}")
                    null
                }
            } catch (e: Exception) {
                // Any exception, including a failed read or network error, is logged and becomes
                // null.
                Log.e(TAG, "上传图片异常: ${e.message}", e)
                null
            }
        }
    }

    /**
     * 把所选图片复制成 cacheDir 下的 staged 文件（顺带清理过期的 staged 文件）。
     * 拿不到字节或拷贝失败则兜底返回原 uri。
     */
    suspend fun stageImage(context: Context, uri: Uri): Uri =
        withContext(Dispatchers.IO) {
            try {
                val stagingDir = File(context.cacheDir, STAGING_DIR)
                // The sweep runs before the copy, so the file made next has a fresh mtime and is
                // not removed by it.
                sweepStale(stagingDir, System.currentTimeMillis())
                val ext = extensionFor(context.contentResolver.getType(uri) ?: "image/jpeg")
                val copied = copyToStaging(
                    { context.contentResolver.openInputStream(uri) },
                    stagingDir,
                    ext
                )
                // A null copy (stream unavailable or copy error) falls back to the original uri.
                copied?.let { Uri.fromFile(it) } ?: uri
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow coroutine
                // cancellation.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "暂存所选图片失败，改读原图: ${e.message}", e)
                uri
            }
        }

    /**
     * 丢弃一张暂存图。只删父目录为 staging 目录的文件，绝不动用户原图。
     */
    fun discardStaged(uri: Uri) {
        // Only file uris can be staged copies, so content uris are left alone.
        if (uri.scheme == "file") {
            uri.path?.let { path ->
                val f = File(path)
                if (isStagedFile(f)) f.delete()
            }
        }
    }

    private fun buildFileName(mimeType: String): String =
        "img_${System.currentTimeMillis()}.${extensionFor(mimeType)}"

    companion object {
        const val STAGING_DIR = "edit_image_staging"

        /** 超过此时长（1h）的 staged 文件视为遗弃。 */
        const val STALE_MS = 60L * 60 * 1000

        /**
         * Any type not listed, including unknown ones, maps to jpg.
         */
        fun extensionFor(mimeType: String): String =
            when (mimeType) {
                "image/png" -> "png"
                "image/webp" -> "webp"
                "image/gif" -> "gif"
                else -> "jpg"
            }

        /**
         * A name without a dot yields an empty extension and therefore null, as does a null name.
         */
        fun mimeForName(name: String?): String? =
            when (name?.substringAfterLast('.', "")?.lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                else -> null
            }

        /** 把字节流拷进 [dir] 下一个新建的 staged 文件；拿不到、或拷贝出错返回 null（并清掉半截文件）。 */
        fun copyToStaging(
            open: () -> InputStream?,
            dir: File,
            ext: String
        ): File? {
            dir.mkdirs()
            // The temp file exists before the stream is opened, so every failure path must delete
            // it.
            val out = File.createTempFile("edit_", ".$ext", dir)
            return try {
                // If open() returns null the whole expression is null, and the file is deleted
                // below.
                open()?.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                    out
                }
            } catch (e: Exception) {
                null
            }.also { if (it == null) out.delete() }
        }

        /** 删 [dir] 下 mtime 早于 `now - STALE_MS` 的文件。 */
        fun sweepStale(dir: File, now: Long) {
            // listFiles is null when the folder does not exist, making the sweep a no-op; a file
            // exactly STALE_MS old is kept.
            dir.listFiles()
                ?.filter { now - it.lastModified() > STALE_MS }
                ?.forEach { it.delete() }
        }

        /** 父目录名为 [STAGING_DIR] 的文件才算 staged 文件，可被丢弃。 */
        fun isStagedFile(file: File): Boolean = file.parentFile?.name == STAGING_DIR
    }
}
