/*
 * Stand-in for the Android device that hosts the app (here: Robolectric). The README's start
 * command runs it: it starts the stand-in backend and speech service, points the app at them,
 * launches the launcher activity (SplashActivity) and then follows each activity that the app
 * itself starts, printing the texts each screen shows and writing a PNG screenshot of it to
 * target/start/. It only does the host's part: no taps, no answers for the user.
 */
package stubs.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.itemfinder.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServer
import stubs.speech.SpeechStub
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        AndroidKeyStore.install()
        Microphone.install()
        DeviceNetwork.online(RuntimeEnvironment.getApplication())
        val server = StubServer.start()
        val speech = SpeechStub.start()
        System.setProperty("itemfinder.server.baseUrl", server.baseUrl)
        println("stand-in server: ${server.baseUrl}")
        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        try {
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            var screen = 1
            while (true) {
                val next = runUntilNextActivity()
                show(activity, screen++, out)
                if (next == null) break
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                activity = Robolectric.buildActivity(cls, next).setup().get()
            }
        } finally {
            speech.stop()
            server.stop()
        }
    }

    /** Lets the app run (its clock and its background threads) until it starts an activity, or 15 s pass. */
    private fun runUntilNextActivity(): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        repeat(150) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            app.nextStartedActivity?.let { return it }
        }
        return null
    }

    private fun show(activity: Activity, n: Int, out: File) {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("== screen $n: ${activity.javaClass.simpleName} ==")
        texts(root).forEach { println("  $it") }
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(out, "%02d-%s.png".format(n, activity.javaClass.simpleName))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  screenshot: ${file.path}")
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
