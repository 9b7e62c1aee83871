/*
 * Stand-in for the device's microphone under Robolectric: AudioRecord's shadow reads from this
 * source, which hands out 16-bit PCM at the real pace of a 16 kHz mono recording (so the app's
 * recording loop and the speech stand-in see time pass as on a phone), with a low hum so the
 * volume meter moves. What is "said" comes from the speech stand-in (SpeechStub.say).
 */
package stubs.host

import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import kotlin.math.sin

object Microphone {
    private const val BYTES_PER_SECOND = 16_000 * 2

    /** Makes every AudioRecord the app opens read from the paced source. */
    fun install() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            private var phase = 0.0

            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val bytes = sizeInBytes and 1.inv()
                for (i in 0 until bytes / 2) {
                    val sample = (sin(phase) * 600).toInt()
                    phase += 0.07
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                pace(bytes)
                return bytes
            }

            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) {
                    audioData[offsetInShorts + i] = (sin(phase) * 600).toInt().toShort()
                    phase += 0.07
                }
                pace(sizeInShorts * 2)
                return sizeInShorts
            }

            override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                val bytes = ByteArray(sizeInBytes)
                val n = readInByteArray(bytes, 0, sizeInBytes, isBlocking)
                buffer.put(bytes, 0, n)
                return n
            }
        })
    }

    private fun pace(bytes: Int) = Thread.sleep(bytes * 1000L / BYTES_PER_SECOND)
}
