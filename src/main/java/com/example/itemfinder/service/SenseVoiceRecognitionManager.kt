/*
 * Streams microphone audio to the DashScope cloud recognizer and reports text through an Android
 * RecognitionListener. startListening takes a session token. Under sessionMutex it starts an
 * AudioRecord and a pre-record coroutine that fills a bounded pre-buffer while the cloud call
 * starts. createAudioSource replays that buffer, tells the pre-record loop to stop and waits for
 * it, then reads the same AudioRecord live into the Flowable that Recognition.streamCall consumes.
 * stopListening, cancel and destroy share isRecording, the active emitter, the jobs and the
 * session gate, and their cleanup runs under the same mutex, so an old session is torn down before
 * a new one starts.
 */
package com.example.itemfinder.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log
import androidx.core.content.ContextCompat
import com.alibaba.dashscope.audio.asr.recognition.Recognition
import com.alibaba.dashscope.audio.asr.recognition.RecognitionParam
import com.example.itemfinder.BuildConfig
import com.example.itemfinder.util.VoiceTiming
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * SenseVoice语音识别管理器（基于阿里云DashScope API）
 * 提供低延迟的云端语音识别功能
 */
class SenseVoiceRecognitionManager(private val context: Context) {

    /**
     * 会话门后沿: 录音是否仍在进行 — 从该会话实际开始录音起为 true，
     * 直到 stopListening()/stopSessionLocked()/cancel()/destroy() 显式清零。
     */
    fun isSessionActive(): Boolean = isRecording

    /**
     * Runs on Main with a SupervisorJob, so one failing child coroutine does not cancel the
     * others. destroy cancels this whole scope, and coroutines launched on a cancelled scope never
     * run their bodies.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Stopped, released and cleared by releaseRecorder at the end of every cleanup path.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * One AudioRecord per session, created by initAudioRecord and shared by the pre-record loop
     * and the live reader. It is released by the audio source's finally block or by a cleanup
     * path, and both set it back to null.
     */
    private var audioRecord: AudioRecord? = null

    /**
     * Written by callers and Main-side cleanup, and polled by read loops on IO threads, so each
     * loop sees a cleared flag after its current read returns.
     */
    @Volatile
    internal var isRecording = false

    /**
     * Assigned on an IO thread in startRecordingProcess, then stopped and cleared by cleanup code
     * running on Main.
     */
    @Volatile
    internal var currentRecognition: Recognition? = null
    internal var recognitionListener: RecognitionListener? = null
    internal var volumeCallback: ((Float) -> Unit)? = null
    internal var apiKey: String? = null
    internal val TAG = "SenseVoiceRecogMgr"
    private var recordingJob: Job? = null // 识别流协程
    private var preRecordJob: Job? = null // 预录音协程

    // 被取消的会话 ID：该会话不再投递最终结果
    @Volatile
    internal var cancelledSession = 0

    // 开始录音前就被要求停止的会话 ID：该会话不再开始录音
    @Volatile
    private var stopRequestedSession = 0

    // 为 true 时，每个句子结束即投递结果
    @Volatile
    var deliverOnSentenceEnd = false

    // 会话互斥锁：保证 start/stop/cancel/destroy 串行，避免
    // 第二次开始录音时旧会话尚未完全退出导致 VAD 时间戳回退异常。
    private val sessionMutex = Mutex()
    // 同步停止/完成信号：用于精准控制音频流切换时机
    private var preRecordStopSignal: java.util.concurrent.CountDownLatch? = null
    private var preRecordDoneSignal: java.util.concurrent.CountDownLatch? = null
    // 统一的会话门：所有异步回调投递都经它校验，杜绝旧会话回调污染新会话
    internal val sessions = VoiceSessionGate()
    // 统一回调投递器：session 标签 + 收敛守卫 + 主线程投递在一处
    internal val ui = VoiceCallbackDispatcher(coroutineScope, { recognitionListener })
    // 当前活动 emitter 引用，用于取消时主动收尾并连带关闭底层 AudioRecord
    private val activeEmitter = AtomicReference<FlowableEmitter<ByteArray>?>(null)

    // 音频预缓冲区：在 API 调用执行期间累积音频数据，避免丢字
    private class AudioPreBuffer(
        private val maxDurationMs: Int = 3000, // 预缓冲3秒，确保不丢字
        private val sampleRate: Int = 16000
    ) {
        private val buffer = mutableListOf<ByteArray>()
        private var totalBytes = 0
        // At 16 kHz with 16-bit mono audio this is 16000 * 2 / 1000 = 32 bytes per ms. maxBytes is
        // then 3000 * 32 = 96000 bytes, which is 30 chunks of 3200 bytes.
        private val bytesPerMs = sampleRate * 2 / 1000 // 16bit单声道
        private val maxBytes = maxDurationMs * bytesPerMs
        private val lock = Any()

        // The slice is copied before locking, so the caller can reuse its read buffer right away.
        // Trimming drops whole chunks from the front. For example, 31 chunks of 3200 bytes make
        // 99200 bytes, over 96000, so one chunk is dropped, leaving 96000. A single chunk larger
        // than maxBytes is dropped completely.
        fun add(data: ByteArray, offset: Int, length: Int) {
            val chunk = data.copyOfRange(offset, offset + length)
            synchronized(lock) {
                buffer.add(chunk)
                totalBytes += length
                // 超出最大时长时丢弃最旧的数据
                while (totalBytes > maxBytes && buffer.isNotEmpty()) {
                    val removed = buffer.removeAt(0)
                    totalBytes -= removed.size
                }
            }
        }

        // The snapshot and the clear happen in one locked step. A concurrent add therefore lands
        // either in this result or in a later drain, and is never lost in between.
        fun drainAll(): List<ByteArray> {
            synchronized(lock) {
                val result = buffer.toList()
                buffer.clear()
                totalBytes = 0
                return result
            }
        }

        fun clear() {
            synchronized(lock) {
                buffer.clear()
                totalBytes = 0
            }
        }
    }

    /**
     * One instance is reused across sessions. startNewSessionLocked clears it before recording
     * begins, and cancel and destroy also clear it.
     */
    private var preBuffer = AudioPreBuffer()

    /**
     * 初始化语音识别器
     */
    fun initialize() {
        // Failures here are only logged. startBlock re-checks the key and the network each time
        // startListening is called.
        try {
            // 获取 API Key
            apiKey = BuildConfig.DASHSCOPE_API_KEY
            if (apiKey.isNullOrEmpty()) {
                Log.e(TAG, "DashScope API Key未设置")
            } else {
                Log.d(TAG, "DashScope API Key已配置")
            }

            // 测试网络连接
            val networkAvailable = isNetworkAvailable()
            // This result is only logged and is not stored.
            if (!networkAvailable) {
                Log.w(TAG, "网络连接不可用，语音识别可能无法正常工作")
            }

        } catch (e: Exception) {
            Log.e(TAG, "初始化语音识别器失败: ${e.message}")
        }
    }

    /**
     * 设置语音识别监听器
     */
    fun setRecognitionListener(listener: RecognitionListener) {
        // The dispatcher's lambda reads this field on every call, so a listener set after
        // construction is still used.
        this.recognitionListener = listener
    }

    /**
     * 开始语音识别
     */
    fun startListening() {
        // Returns silently when startBlock reports a block. Callers can call startBlock themselves
        // to learn the reason.
        if (!isRecognitionAvailable()) return

        // 先递增会话令牌，使新会话立即生效；再进入串行化的会话切换流程。
        val sess = sessions.begin()
        Log.d(TAG, "startListening: 新会话 session=${sess.id}")
        // Session switching runs on Main under the mutex. A session that is still recording is
        // fully torn down before the new one starts. A token that went stale while waiting for the
        // lock is rejected inside startNewSessionLocked.
        coroutineScope.launch {
            sessionMutex.withLock {
                // 如果已经在录音，先停止当前录音
                if (isRecording) {
                    Log.w(TAG, "已经在录音中 (session=${sessions.currentId()})，先停止当前录音")
                    stopSessionLocked()
                }
                startNewSessionLocked(sess)
            }
        }
    }

    /**
     * 停止当前会话的识别管线。
     * 顺序：清录音标志 -> 停 Recognition -> 结束音频流 -> 停预录音 -> 停识别流 -> 释放资源
     * 调用方须已持 sessionMutex。
     */
    private suspend fun stopSessionLocked() {
        // 1. 清录音标志，让读取循环不再继续
        isRecording = false
        Log.d(TAG, "stopSessionLocked: 已设置 isRecording=false")
        // 2. 先停止旧的 Recognition，避免它后续再回调
        currentRecognition?.let { it ->
            try {
                it.stop()
                Log.d(TAG, "stopSessionLocked: 旧 Recognition 已停止")
            } catch (e: Exception) {
                // These two messages mean the recognizer was already idle or stopped, so they are
                // expected and are not logged.
                if (e.message?.contains("State invalid") != true &&
                    e.message?.contains("expect recognition state is started but idle") != true) {
                    Log.w(TAG, "stopSessionLocked: 停止旧 Recognition 出错: ${e.message}")
                }
            }
        }
        // 3. 关闭当前 emitter：onComplete 以通知对应的 Flowable 流结束
        activeEmitter.getAndSet(null)?.let { emitter ->
            try {
                // Completing the emitter ends the audio stream that streamCall is reading. The
                // live loop also exits because isRecording is false, and its finally block
                // releases the AudioRecord.
                if (!emitter.isCancelled) emitter.onComplete()
            } catch (e: Exception) {
                Log.w(TAG, "stopSessionLocked: 完成 emitter 出错: ${e.message}")
            }
        }
        // 4. 停预录音协程并等待退出，确保释放 audioRecord 之前它已停止读取
        preRecordJob?.let { job ->
            job.cancel()
            // join suspends until the IO loop has left its blocking read, so the release below
            // never overlaps a read from that loop. Exceptions are swallowed so the remaining
            // cleanup still runs.
            try { job.join() } catch (e: Exception) { /* noop */ }
        }
        preRecordJob = null
        // 5. 停识别流协程
        recordingJob?.let { job ->
            job.cancel()
            // join waits for the recognition coroutine, including its blocking iteration on the IO
            // dispatcher, to finish.
            try { job.join() } catch (e: Exception) { /* noop */ }
        }
        recordingJob = null
        // 6. 最后释放音频资源（在预录音协程退出后）
        audioRecord?.let { audio ->
            try { audio.stop() } catch (e: Exception) { /* noop */ }
            // The field may already be null if the audio source's finally block released the
            // record first. Failures from stop and release are ignored.
            try { audio.release() } catch (e: Exception) { /* noop */ }
            audioRecord = null
            Log.d(TAG, "stopSessionLocked: AudioRecord 已释放")
        }
        currentRecognition = null
        releaseRecorder()
        Log.d(TAG, "stopSessionLocked: 旧会话清理完成")
    }

    /**
     * 在已持锁且已完成上一会话清理的前提下，启动一个新会话（调用方须已持 sessionMutex）。
     */
    private suspend fun startNewSessionLocked(sess: VoiceSessionGate.Session) {
        val mySessionId = sess.id
        // 令牌可能在拿锁前已过期（极端快速交替），此时不应启动
        if (!sess.canDeliver()) {
            Log.d(TAG, "会话 $mySessionId 拿到锁时已过期（current=${sessions.currentId()}），不启动")
            return
        }
        // 松手早于开始录音：不再录音，按无语音的空结果收尾，UI 随之回到空闲
        if (stopRequestedSession == mySessionId) {
            deliverFinalText(sess, "", "stopped_before_start")
            return
        }

        // 标记开始录音
        isRecording = true

        // 清空预缓冲区
        preBuffer.clear()

        // 出于保证先采集后上云的原则，在创建音频流前先启动 AudioRecord 和预录音。
        val startRecordTime = System.currentTimeMillis()
        // On failure the flag is reset only if no newer session has taken over, so a newer
        // session's recording state is left alone.
        if (!initAudioRecord()) {
            Log.e(TAG, "AudioRecord 创建失败，无法开始录音")
            if (sessions.isCurrent(mySessionId)) isRecording = false
            // The error goes straight to the listener on Main. When the microphone permission is
            // missing, initAudioRecord has already reported ERROR_INSUFFICIENT_PERMISSIONS, so the
            // listener receives that error and then this one.
            withContext(Dispatchers.Main) { recognitionListener?.onError(SpeechRecognizer.ERROR_AUDIO) }
            return
        }
        // Capture starts before any network work, so speech from the moment of pressing is kept in
        // the pre-buffer.
        audioRecord?.startRecording()
        // Measures the time from acquiring the lock to the start of capture, which includes
        // AudioRecord creation and permission checks.
        val recordStartTime = System.currentTimeMillis() - startRecordTime // [耗时诊断] 按下→开始采集耗时
        VoiceTiming.record("press_to_capture", recordStartTime) // [耗时诊断] 机器可读指标
        Log.d(TAG, "AudioRecord 已启动，从按下到开始采集耗时: ${recordStartTime}ms")

        // 同步信号用的 CountDownLatch（每个会话新建）
        val stopSignal = java.util.concurrent.CountDownLatch(1)
        // Both latches are single-use. The audio source counts down stopSignal to end the
        // pre-record loop. The loop's finally block counts down doneSignal to confirm that it has
        // stopped reading.
        val doneSignal = java.util.concurrent.CountDownLatch(1)

        // 启动预录音并使用预缓冲区：在 API 调用前就开始累积音频
        preRecordStopSignal = stopSignal
        preRecordDoneSignal = doneSignal
        preRecordJob = coroutineScope.launch(Dispatchers.IO) {
            // 3200 bytes is 1600 samples, or 100 ms of 16 kHz 16-bit mono audio.
            val buffer = ByteArray(3200)
            Log.d(TAG, "预录音协程启动 (session=$mySessionId)")
            try {
                // 录音停止、会话令牌失效或收到停止信号时退出
                while (isRecording && sessions.isCurrent(mySessionId) && stopSignal.count != 0L) {
                    // The field is re-read on every pass, so the loop ends once cleanup has
                    // cleared it.
                    val record = audioRecord ?: break
                    // The read blocks until data arrives. Cancelling the job does not interrupt
                    // it, but the loop condition is checked again after every read.
                    val readSize = record.read(buffer, 0, buffer.size)
                    if (readSize > 0) {
                        preBuffer.add(buffer, 0, readSize)
                        // 预录音阶段音量也更新到浮窗
                        val normalized = computeNormalizedVolume(buffer, readSize)
                        // The volume is posted to Main and dropped there if the session changed in
                        // the meantime.
                        coroutineScope.launch(Dispatchers.Main) {
                            if (sessions.isCurrent(mySessionId)) volumeCallback?.invoke(normalized)
                        }
                    }
                }
            } finally {
                // 无论因停止信号退出还是读取失败，都确认已退出，
                // 让音频源可以放心地切换为实时流
                doneSignal.countDown()
                Log.d(TAG, "预录音协程退出 (session=$mySessionId, isRecording=$isRecording)")
            }
        }

        // 启动识别流协程（在预录音之后）
        recordingJob = coroutineScope.launch {
            // Launched on Main; the streaming session (RecordingProcess.kt) runs on IO for the
            // blocking stream.
            try {
                withContext(Dispatchers.IO) {
                    startRecordingProcess(this@SenseVoiceRecognitionManager, sess, stopSignal, doneSignal)
                }
            } catch (e: Exception) {
                // Any exception ends here and is reported as ERROR_NETWORK, whether it came from
                // the cloud call or from the audio source's onError.
                Log.e(TAG, "识别流程异常: ${e.message}")
                if (sessions.isCurrent(mySessionId)) isRecording = false
                ui.deliverError(sess, SpeechRecognizer.ERROR_NETWORK)
            }
        }
    }

    /**
     * 初始化音频录制器（预录音阶段使用）
     */
    private fun initAudioRecord(): Boolean {
        // The permission is checked first. The else branch reports the missing permission to the
        // listener directly.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            val sampleRate = 16000
            val channelConfig = AudioFormat.CHANNEL_IN_MONO
            val audioFormat = AudioFormat.ENCODING_PCM_16BIT
            // The buffer is twice the platform minimum. If getMinBufferSize returns a negative
            // error code, the product is also negative, and the constructor's exception is caught
            // below, returning false.
            val bufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioFormat
            ) * 2
            try {
                val audio = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize
                )
                // 校验 AudioRecord 初始化状态，防止麦克风被占用或无权限时未检测
                if (audio.state != AudioRecord.STATE_INITIALIZED) {
                    // A record that failed to initialize is released here, so it does not keep
                    // holding the native audio resource.
                    Log.e(TAG, "AudioRecord 初始化失败，状态: ${audio.state}")
                    audio.release()
                    return false
                }
                // Stored only on success, so callers can rely on a non-null field meaning the
                // record was initialized.
                audioRecord = audio
                Log.d(TAG, "AudioRecord 创建成功，缓冲区: $bufferSize 字节")
                return true
            } catch (e: SecurityException) {
                Log.e(TAG, "创建 AudioRecord 权限错误: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "创建 AudioRecord 异常: ${e.message}")
            }
            return false
        } else {
            Log.e(TAG, "没有麦克风权限，无法创建AudioRecord")
            recognitionListener?.onError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
            return false
        }
    }

    /**
     * 开始录音
     */
    private suspend fun startRecordingProcess(
        sess: VoiceSessionGate.Session, // 会话令牌（发出协程时固定一代）
        stopSignal: java.util.concurrent.CountDownLatch, // 预录音停止信号
        doneSignal: java.util.concurrent.CountDownLatch  // 预录音退出确认
    ) {
        // The whole pipeline runs on IO because blockingIterable blocks the thread until the cloud
        // stream ends.
        withContext(Dispatchers.IO) {
            val mySessionId = sess.id
            // A fresh Recognition is created for each session. It is published so that the stop,
            // cancel and destroy paths can stop it.
            val recognition = Recognition()
            currentRecognition = recognition
            // The PCM format and 16 kHz sample rate match the AudioRecord configuration in
            // initAudioRecord.
            val param = RecognitionParam.builder()
                .model("paraformer-realtime-v2")
                .format("pcm")
                .sampleRate(16000)
                .apiKey(apiKey)
                .build()
            // Each byte array is wrapped without copying. This works because every live chunk is
            // already a fresh copy and replayed chunks are the pre-buffer's own copies.
            val audioSource = createAudioSource(mySessionId, stopSignal, doneSignal)
                .map { ByteBuffer.wrap(it) }
            val accumulated = StringBuilder()
            // streamCall subscribes to the audio Flowable, which runs the body in
            // createAudioSource. Iteration blocks until the result stream completes or throws.
            for (result in recognition.streamCall(param, audioSource).blockingIterable()) {
                // A session whose token has gone stale stops consuming results, and it skips the
                // final delivery below.
                if (!sess.canDeliver()) break
                val text = result.sentence?.text ?: continue
                // For example, a sentence end with "find keys" sets accumulated to "find keys". An
                // interim "in bag" then previews "find keysin bag" with no separator. When "in
                // bag" later arrives as a sentence end, accumulated becomes "find keys，in bag".
                if (result.isSentenceEnd) {
                    appendSegment(accumulated, text)
                    sendPartialPreview(sess, accumulated.toString())
                } else {
                    sendPartialPreview(sess, accumulated.toString() + text)
                }
            }
            // cancel and destroy record the current session id, so a cancelled stream that then
            // ends normally delivers no final text.
            if (cancelledSession != mySessionId && sess.canDeliver()) {
                deliverFinalText(sess, accumulated.toString(), "stream_complete")
            }
        }
    }

    internal fun sendPartialPreview(owner: VoiceSessionGate.Session, text: String) {
        ui.postPartial(owner, text)
    }

    /**
     * 拼接识别片段：前一段不以标点结尾时补一个中文逗号
     */
    internal fun appendSegment(acc: StringBuilder, segment: String) {
        // The first segment is appended with no separator.
        if (acc.isEmpty()) {
            acc.append(segment)
            return
        }
        val last = acc.last()
        // The set covers both full-width and ASCII punctuation. For example, "打开" + "灯" gives
        // "打开，灯", while "好。" + "灯" gives "好。灯".
        if (!"。！？，、；：,.!?;:".contains(last)) {
            acc.append("，")
        }
        acc.append(segment)
    }

    /**
     * The reason string is passed unchanged to the dispatcher together with the owning session.
     */
    internal suspend fun deliverFinalText(owner: VoiceSessionGate.Session, text: String, reason: String) {
        ui.deliverResults(owner, text, reason)
    }

    /**
     * 创建音频源：先回放预缓冲数据，再切换为实时读取
     */
    internal fun createAudioSource(
        session: Int,
        stopSignal: java.util.concurrent.CountDownLatch,
        doneSignal: java.util.concurrent.CountDownLatch
    ): Flowable<ByteArray> {
        // The lambda runs once per subscription. It publishes its emitter so stopSessionLocked,
        // cancel and destroy can complete it.
        return Flowable.create<ByteArray>({ emitter ->
            activeEmitter.set(emitter)
            // On cancellation the reference is cleared only if it still points to this emitter, so
            // a newer session's emitter is never dropped.
            emitter.setCancellable { activeEmitter.compareAndSet(emitter, null) }
            try {
                val audio = audioRecord
                // Checked because a cleanup path may already have released or cleared the record.
                if (audio == null || audio.state != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord 不可用，无法创建音频源")
                    emitter.onError(IllegalStateException("AudioRecord 不可用"))
                    return@create
                }
                try {
                    // Buffered audio is sent first, so the cloud receives the speech captured
                    // before the stream opened, with no gap.
                    val buffered = preBuffer.drainAll()
                    Log.d(TAG, "回放预缓冲数据: ${buffered.size} 块 (session=$session)")
                    for (chunk in buffered) {
                        if (!isRecording || emitter.isCancelled) break
                        emitter.onNext(chunk)
                    }
                    // 通知预录音协程停止，并等待其确认退出，避免两处同时读取
                    stopSignal.countDown()
                    // Waits up to 500 ms for the pre-record loop to leave its read. On timeout,
                    // live reading continues anyway and the timeout is logged.
                    if (!doneSignal.await(500L, TimeUnit.MILLISECONDS)) {
                        Log.w(TAG, "预录音协程在 500ms 内未确认退出，强制继续 (session=$session)")
                    }
                    for (chunk in preBuffer.drainAll()) {
                        if (!isRecording || emitter.isCancelled) break
                        emitter.onNext(chunk)
                    }
                    Log.d(TAG, "预缓冲回放完成，预录音协程已退出，切换为实时流 (session=$session)")
                    val buffer = ByteArray(3200)
                    var readCount = 0
                    // The loop exits when recording stops, the session changes, or the subscriber
                    // cancels.
                    while (isRecording && sessions.isCurrent(session) && !emitter.isCancelled) {
                        val read = audio.read(buffer, 0, 3200)
                        if (read > 0) {
                            readCount++
                            val volume = computeNormalizedVolume(buffer, read)
                            coroutineScope.launch(Dispatchers.Main) {
                                if (sessions.isCurrent(session)) volumeCallback?.invoke(volume)
                            }
                            // With 100 ms chunks, this logs about every 50 seconds of audio.
                            if (readCount % 500 == 0) {
                                Log.d(TAG, "实时音频: 第${readCount}次, $read 字节 (session=$session)")
                            }
                            try {
                                // A copy is required because the buffer is reused, and
                                // BackpressureStrategy.BUFFER keeps references to queued arrays.
                                emitter.onNext(buffer.copyOf(read))
                            } catch (e: Exception) {
                                Log.e(TAG, "发送音频数据失败: ${e.message}")
                            }
                            continue
                        }
                        // A read of zero simply retries. Negative error codes are logged, and the
                        // loop continues while isRecording is still true.
                        if (read >= 0) continue
                        val reason = when (read) {
                            AudioRecord.ERROR_INVALID_OPERATION -> "无效操作"
                            AudioRecord.ERROR_BAD_VALUE -> "参数错误"
                            else -> "未知错误($read)"
                        }
                        Log.e(TAG, "录音错误: $reason")
                        if (!isRecording) break
                    }
                    Log.d(TAG, "停止录音...共读取了${readCount}次音频数据 (session=$session)")
                } finally {
                    try {
                        // This finally block releases the AudioRecord on every exit, including
                        // exceptions during replay. Once the source has run, it owns the release.
                        audio.stop()
                    } catch (e: IllegalStateException) {
                        Log.w(TAG, "停止 AudioRecord 时出现状态错误: ${e.message}")
                    }
                    audio.release()
                    if (audioRecord === audio) audioRecord = null
                    Log.d(TAG, "音频资源已释放 (session=$session)")
                }
                // The emitter is completed here only if no stop path has already taken it with
                // getAndSet. This prevents completing it twice.
                if (activeEmitter.compareAndSet(emitter, null)) {
                    emitter.onComplete()
                }
            } catch (e: Exception) {
                Log.e(TAG, "音频录制异常: ${e.message}", e)
                // The error is forwarded only if the subscriber has not cancelled.
                if (!emitter.isCancelled) {
                    emitter.onError(e)
                }
            }
        }, BackpressureStrategy.BUFFER)
    }

    /**
     * 停止语音识别
     */
    fun stopListening() {
        if (!isRecording) {
            stopRequestedSession = sessions.currentId()
            Log.w(TAG, "没有正在进行的录音")
            return
        }
        // The flag is cleared immediately, so both read loops exit after their current read. The
        // live loop's exit releases the AudioRecord and completes the emitter, which ends
        // streamCall and leads to final delivery.
        isRecording = false
        Log.d(TAG, "stopListening: 已设置 isRecording=false")
        // Cancelling does not interrupt a blocking read, but the loop sees the cleared flag on its
        // next check.
        preRecordJob?.cancel()
        coroutineScope.launch {
            sessionMutex.withLock {
                Log.d(TAG, "stopListening: 获取锁，开始清理")
                // The join runs under the lock, so a following startListening waits until the
                // pre-record loop has finished.
                preRecordJob?.let { job ->
                    try { job.join() } catch (e: Exception) { /* noop */ }
                }
                preRecordJob = null
                releaseRecorder()
                Log.d(TAG, "stopListening: 清理完成")
            }
        }
    }

    /**
     * 取消语音识别
     */
    fun cancel() {
        isRecording = false
        // The current id is marked as cancelled before waiting for the lock. A stream that ends in
        // the meantime then skips final delivery.
        cancelledSession = sessions.currentId()
        coroutineScope.launch {
            sessionMutex.withLock {
                Log.d(TAG, "cancel: 获取锁，开始取消")
                preBuffer.clear()
                preRecordJob?.let { job ->
                    job.cancel()
                    try { job.join() } catch (e: Exception) { /* noop */ }
                }
                preRecordJob = null
                val emitter = activeEmitter.getAndSet(null)
                if (emitter != null) {
                    // emitter 收尾后由音频源负责释放 AudioRecord
                    try {
                        if (!emitter.isCancelled) emitter.onComplete()
                    } catch (e: Exception) {
                        Log.w(TAG, "取消时完成emitter出错: ${e.message}")
                    }
                } else {
                    // When there is no emitter, the stream was never subscribed. The audio source
                    // therefore never took ownership, and the record is released here instead.
                    audioRecord?.let { record ->
                        try { record.stop() } catch (e: Exception) { /* noop */ }
                        record.release()
                        audioRecord = null
                    }
                }
                currentRecognition?.let { recognition ->
                    try {
                        recognition.stop()
                        Log.d(TAG, "取消时语音识别已停止")
                    } catch (e: Exception) {
                        if (e.message?.contains("State invalid") != true &&
                            e.message?.contains("expect recognition state is started but idle") != true) {
                            Log.e(TAG, "取消语音识别时停止Recognition失败: ${e.message}")
                        }
                    }
                }
                currentRecognition = null
                recordingJob?.let { job ->
                    job.cancel()
                    try { job.join() } catch (e: Exception) { /* noop */ }
                }
                recordingJob = null
                releaseRecorder()
                Log.d(TAG, "cancel: 取消完成")
            }
            // Runs after the lock is released, so the volume display drops to zero only once
            // cleanup has finished.
            withContext(Dispatchers.Main) {
                // 取消后把音量显示归零
                volumeCallback?.invoke(0f)
            }
        }
    }

    /**
     * 销毁语音识别器
     */
    fun destroy() {
        // Follows the same sequence as cancel, then also clears the listener and cancels the
        // scope.
        isRecording = false
        cancelledSession = sessions.currentId()
        coroutineScope.launch {
            sessionMutex.withLock {
                Log.d(TAG, "destroy: 获取锁，开始销毁")
                preBuffer.clear()
                preRecordJob?.let { job ->
                    job.cancel()
                    try { job.join() } catch (e: Exception) { /* noop */ }
                }
                preRecordJob = null
                val emitter = activeEmitter.getAndSet(null)
                if (emitter != null) {
                    try {
                        if (!emitter.isCancelled) emitter.onComplete()
                    } catch (e: Exception) {
                        Log.w(TAG, "销毁时完成emitter出错: ${e.message}")
                    }
                } else {
                    audioRecord?.let { record ->
                        try { record.stop() } catch (e: Exception) { /* noop */ }
                        record.release()
                        audioRecord = null
                    }
                }
                currentRecognition?.let { recognition ->
                    try {
                        recognition.stop()
                        Log.d(TAG, "销毁时语音识别已停止")
                    } catch (e: Exception) {
                        if (e.message?.contains("State invalid") != true &&
                            e.message?.contains("expect recognition state is started but idle") != true) {
                            Log.e(TAG, "销毁语音识别器时停止Recognition失败: ${e.message}")
                        }
                    }
                }
                currentRecognition = null
                recordingJob?.let { job ->
                    job.cancel()
                    try { job.join() } catch (e: Exception) { /* noop */ }
                }
                recordingJob = null
                releaseRecorder()
                recognitionListener = null
                Log.d(TAG, "destroy: 销毁完成")
            }
            // The scope is cancelled after the locked cleanup. Later startListening, stopListening
            // or cancel calls launch coroutines that never run, so the instance cannot be reused.
            coroutineScope.cancel()
        }
    }

    /**
     * 根据错误码返回给用户看的提示
     */
    fun getErrorMessage(errorCode: Int): String {
        // The codes match the SpeechRecognizer error constants, from ERROR_NETWORK_TIMEOUT (1) to
        // ERROR_TOO_MANY_REQUESTS (10).
        val runningOnEmulator = isRunningOnEmulator()
        return when (errorCode) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "网络连接超时，请检查网络信号强度或稍后重试"
            // Code 2 is ERROR_NETWORK, which startNewSessionLocked reports for every exception in
            // the recognition stream.
            SpeechRecognizer.ERROR_NETWORK -> if (runningOnEmulator) {
                "网络连接错误：检测到应用运行在模拟器环境中，这可能导致无法连接到阿里云服务器。建议：1. 确保模拟器已连接网络；2. 尝试在真机上运行；3. 检查防火墙设置"
            } else {
                "网络连接错误，无法连接到语音识别服务器。请检查：\n1. 网络连接是否正常\n2. 是否有网络限制或防火墙阻止\n3. 稍后重试"
            }
            SpeechRecognizer.ERROR_AUDIO -> "音频录制错误，请检查麦克风权限后重试"
            SpeechRecognizer.ERROR_SERVER -> "服务器错误，请稍后重试"
            SpeechRecognizer.ERROR_CLIENT -> "客户端错误，请重新尝试"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "语音输入超时，请重新尝试"
            SpeechRecognizer.ERROR_NO_MATCH -> "没有匹配的结果，请重新尝试"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别服务忙，请稍后重试"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "权限不足，请授予麦克风权限"
            SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "请求过于频繁，请稍后重试"
            else -> "识别错误(代码:$errorCode)，请重新尝试"
        }
    }

    /**
     * 创建默认的语音识别监听器，并记录音量回调
     */
    fun createDefaultListener(
        onResults: (List<String>) -> Unit,
        onPartialResults: (List<String>) -> Unit = {},
        onError: (Int) -> Unit = {},
        onReadyForSpeech: () -> Unit,
        onEndOfSpeech: () -> Unit,
        onVolume: (Float) -> Unit = {}
    ): RecognitionListener {
        Log.d(TAG, "创建默认语音识别监听器")
        // Stored on the manager because the read loops call it directly. The returned listener's
        // onRmsChanged does nothing.
        volumeCallback = onVolume
        // The listener is not installed here. The caller must pass it to setRecognitionListener.
        return DefaultRecognitionListener(
            onResults,
            onPartialResults,
            onError,
            onReadyForSpeech,
            onEndOfSpeech,
            onVolume
        )
    }

    /**
     * 计算 16bit PCM 的归一化音量（0..1），按 dB 映射
     */
    private fun computeNormalizedVolume(buffer: ByteArray, length: Int): Float {
        // Fewer than two bytes cannot hold a single 16-bit sample.
        if (length < 2) return 0f
        var sum = 0.0
        var i = 0
        // Bytes are read in little-endian pairs, and a trailing odd byte is ignored.
        while (i + 1 < length) {
            val low = buffer[i].toInt() and 0xff
            // For example, bytes 0x00 and 0x40 form 16384, which is about 0.5 after dividing by
            // 32767.
            val sample = ((buffer[i + 1].toInt() shl 8) or low).toShort().toDouble() / 32767
            sum += sample * sample
            i += 2
        }
        // The divisor is the number of whole samples in the buffer.
        val rms = sqrt(sum / (length / 2))
        // Avoids taking log10 of zero for silent input.
        if (rms <= 1e-6) return 0f
        // Maps -50 dBFS to 0 and 0 dBFS to 1. For example, an rms of 0.1 is -20 dB, giving (-20 +
        // 50) / 50 = 0.6.
        return ((log10(rms) * 20.0 + 50.0) / 50.0).coerceIn(0.0, 1.0).toFloat()
    }

    fun isRecognitionAvailable(): Boolean = startBlock() == null

    /**
     * 返回阻止开始识别的原因，可用时返回 null
     */
    fun startBlock(): VoiceStartGate.Block? {
        val configured = !apiKey.isNullOrEmpty()
        // The network is probed only when a key is configured, so a missing key is reported as
        // NOT_CONFIGURED.
        val block = VoiceStartGate.check(configured, configured && isNetworkAvailable())
        when (block) {
            null -> {}
            VoiceStartGate.Block.NOT_CONFIGURED ->
                Log.e(TAG, "DashScope API Key未设置，语音识别不可用")
            VoiceStartGate.Block.NO_NETWORK ->
                Log.w(TAG, "网络连接不可用，语音识别可能无法正常工作")
        }
        return block
    }

    private fun isRunningOnEmulator(): Boolean {
        // Matches common emulator build fingerprints, models, manufacturers and products. It is
        // used only to choose the message text.
        return Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.MODEL.contains("google_sdk") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for x86") ||
            Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            "google_sdk" == Build.PRODUCT
    }

    private fun isNetworkAvailable(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when the system has no active network.
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
        // Only checks that the network advertises internet capability.
        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Log.d(TAG, "网络连接状态: $hasInternet")
        return hasInternet
    }

    /**
     * Errors from stop or release are logged. The field is always cleared afterwards.
     */
    private fun releaseRecorder() {
        try {
            mediaRecorder?.let {
                it.stop()
                it.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "释放录音器失败: ${e.message}")
        }
        mediaRecorder = null
    }

    companion object {
        /**
         * Shared by all instances and volatile, so reads from other threads see the latest value.
         */
        @Volatile
        internal var vocabularyDisabled = false

        internal val vocabularyDisableGate = VocabularyFallback.DisableGate()
    }

    /**
     * Adapts RecognitionListener callbacks to lambdas. It forwards results, partial results,
     * errors, readiness and end of speech.
     */
    class DefaultRecognitionListener(
        private val onResults: (List<String>) -> Unit,
        private val onPartialResults: (List<String>) -> Unit,
        private val onErrorCallback: (Int) -> Unit,
        private val onReadyForSpeechCallback: () -> Unit,
        private val onEndOfSpeechCallback: () -> Unit,
        private val onVolumeCallback: (Float) -> Unit = {}
    ) : RecognitionListener {
        private val TAG = "DefaultRecognitionListener"

        override fun onReadyForSpeech(params: Bundle?) {
            Log.d(TAG, "准备语音输入")
            onReadyForSpeechCallback()
        }

        override fun onBeginningOfSpeech() {
            Log.d(TAG, "开始语音输入")
        }

        override fun onEndOfSpeech() {
            Log.d(TAG, "结束语音输入")
            onEndOfSpeechCallback()
        }

        override fun onError(error: Int) {
            Log.e(TAG, "语音识别错误: $error")
            onErrorCallback(error)
        }

        override fun onResults(results: Bundle?) {
            // Results are forwarded only when the bundle holds a list, and null entries are
            // filtered out.
            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            if (matches != null) {
                Log.d(TAG, "识别结果: ${matches.firstOrNull()}")
                this.onResults.invoke(matches.filterNotNull())
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            // Partial results are forwarded only when the list is present and non-empty.
            if (!matches.isNullOrEmpty()) {
                Log.d(TAG, "部分识别结果: ${matches[0]}")
                this.onPartialResults.invoke(matches.filterNotNull())
            }
        }

        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEvent(eventType: Int, params: Bundle?) {}

        // Volume reaches the UI through the manager's volumeCallback, not through this method.
        override fun onRmsChanged(rmsdB: Float) {}
    }
}
