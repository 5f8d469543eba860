/*
 * Drives the app from launch under Robolectric. Without the overlay permission, MainActivity must
 * open the permission screen and start nothing. With the permission, it must start OverlayService.
 * The second test then creates that service, finds its view through the shadow window manager and
 * writes lines over a real local socket, checking the drawn pixels after each batch. Frames reach
 * the view through posts to the main looper, so the test idles the looper while polling.
 */
package sk.synetix.subtitlebridge.tv

import android.app.Notification
import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchAsksForThePermissionFirst() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val asked = shadowOf(app).nextStartedActivity
        // The request must name this app's own package in the data URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:${app.packageName}", asked.action to asked.dataString)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchWithThePermissionStartsTheServiceThatDrawsWhatItReceives() {
        // Grants the permission, so MainActivity takes the service branch.
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        val started = shadowOf(app).nextStartedService
        assertEquals(OverlayService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(OverlayService::class.java, started).create()
        val note = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.service_running), note.extras.getString(Notification.EXTRA_TEXT))
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The service must have added exactly one window, and it must be the OverlayView.
        val view = Shadow.extract<ShadowWindowManagerImpl>(wm).views.single() as OverlayView
        // The view is laid out by hand so that pixels() draws it at the full size.
        view.layout(0, 0, 1280, 720)

        // Polls the overlay until its drawn pixels pass [done], or gives the last look after 15 s.
        fun drawn(done: (Rect?) -> Boolean): Rect? {
            var b: Rect? = null
            for (i in 0 until 50) {
                // Idling runs the view.show posts queued by the receiver thread. The real sleep
                // gives that thread time to read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                b = bounds(pixels(view))
                if (done(b)) break
                Thread.sleep(100)
            }
            return b
        }
        Socket("127.0.0.1", OverlayService.PORT).use { sender ->
            val out = sender.getOutputStream().writer()
            // Of these three lines, the first is malformed and the second has an undrawable mode,
            // so only "Received" should be drawn.
            for (line in listOf("{\"mode\":", """{"mode":"bogus","items":[{"text":"Skipped"}]}""",
                    """{"mode":"subtitles","items":[{"text":"Received"}]}""")) out.write(line + "\n")
            out.flush()
            // A top below 500 px means the subtitle sits at the bottom of the screen.
            assertTrue(drawn { it != null }!!.top > 500)
            // This frame has a bogus mode, so it must be skipped. If it were drawn, its offset
            // could move the text, and the top below 500 px check would fail.
            out.write("""{"mode":"bogus","offset":0.6,"items":[{"text":"Skipped"}]}""" + "\n")
            out.flush()
            // With no visible change to wait for, a fixed sleep gives the receiver time to handle
            // the line before the single look.
            Thread.sleep(500)
            assertTrue(drawn { true }!!.top > 500)
        }
        // The first connection is closed by use, so the service can now accept this second sender,
        // whose clear frame empties the overlay.
        Socket("127.0.0.1", OverlayService.PORT).use { it.getOutputStream().write("{\"mode\":\"clear\"}\n".toByteArray()) }
        assertNull(drawn { it == null })

        service.destroy()
        // Binding the port again succeeds only if destroy() released it.
        ServerSocket(OverlayService.PORT).close()
    }
}
