/*
 * Keeps a foreground service running that owns a full-screen, click-through overlay window and a
 * TCP listener on PORT. onCreate posts the notification, adds the view and binds the socket before
 * it starts the receiver thread, because receive() reads server and posts to view. Each line a
 * sender writes is parsed into a Frame on that thread. Only frames whose mode is in Frame.DRAWABLE
 * are handed to the view, and that happens on the main thread. onDestroy closes the socket, which
 * ends the receive loop, and then removes the window.
 */
package sk.synetix.subtitlebridge.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.WindowManager
import org.json.JSONException
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Runs in the foreground, holds the full-screen OverlayView and receives frames: one JSON object a
 * line over TCP on [PORT], one sender at a time.
 */
class OverlayService : Service() {
    /**
     * Set in onCreate. It is touched only on the main thread, through main.post, after the
     * receiver thread parses a frame.
     */
    private lateinit var view: OverlayView
    /**
     * Bound in onCreate. Closing it in onDestroy is what stops the receive loop.
     */
    private lateinit var server: ServerSocket
    private val main = Handler(Looper.getMainLooper())
    private val windows by lazy { getSystemService(Context.WINDOW_SERVICE) as WindowManager }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        // A foreground service needs a notification. It goes on the low-importance channel created
        // just above.
        val notification = Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_running))
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
        startForeground(1, notification)
        view = OverlayView(this)
        // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let key and touch input reach the app
        // underneath. TRANSLUCENT lets undrawn areas show through. TYPE_APPLICATION_OVERLAY needs
        // the permission that MainActivity asks for.
        windows.addView(
            view,
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ),
        )
        // Binding throws if the port is already taken, so a second live instance fails here.
        server = ServerSocket(PORT)
        // accept() and readLine block, so they run off the main thread.
        thread(name = "frame-receiver") { receive() }
    }

    // Accepts one sender at a time; a malformed line or a mode that can't be drawn is skipped.
    private fun receive() {
        while (!server.isClosed) {
            // runCatching keeps the loop alive when a read fails or a sender drops. When the
            // socket is closed, accept() throws, the loop re-checks isClosed and exits.
            runCatching {
                // use closes each connection once forEachLine reaches end of stream. Only then is
                // the next sender accepted.
                server.accept().use { sender ->
                    sender.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                        val frame = try { Frame.parse(line) } catch (e: JSONException) { null }
                        // An unknown mode such as "bogus" is dropped here, even though the view
                        // itself would draw it like subtitles.
                        if (frame != null && frame.mode in Frame.DRAWABLE) main.post { view.show(frame) }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Closing first makes the blocked accept() throw, so the receiver thread stops before the
        // view is removed.
        server.close()
        windows.removeView(view)
        super.onDestroy()
    }

    companion object {
        const val PORT = 7878
        private const val CHANNEL = "overlay"
    }
}
