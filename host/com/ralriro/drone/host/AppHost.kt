// The start command's host (README): runs DCA inside Robolectric the way Android would — the
// launcher activity, MainApplication, the real StreamService started and bound — with the main
// looper in real time. It prints what the screen shows as it changes and takes a person's part
// from standard input. Not a test: the test command does not run it.
package com.ralriro.drone.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.mapbox.mapboxsdk.maps.MapView
import com.ralriro.drone.MainActivity
import com.ralriro.drone.StreamService
import com.ralriro.drone.firstrun.StartupApp
import dji.sdk.keyvalue.key.BatteryKey
import dji.sdk.keyvalue.key.CameraKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.PerceptionKey
import dji.sdk.keyvalue.key.RemoteControllerKey
import dji.sdk.keyvalue.value.common.LocationCoordinate2D
import dji.sdk.keyvalue.value.remotecontroller.RcCustomButtonHardwareStatus
import dji.v5.manager.KeyManager
import dji.v5.manager.SDKManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.ParameterizedType
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs one long JUnit method that sets the app up from system properties, gives one created
 * StreamService's binder to every bind request, then drives MainActivity and the app activities it
 * starts in a loop. Each turn advances the main looper by STEP_MS, brings the activity stack in
 * line with started and finishing activities, prints the screen if its text changed, and applies
 * at most one line from standard input. The stack's last entry is the screen that is shown and
 * acted on; lastScreen and toasts keep unchanged output from repeating. Commands find views by
 * resource id or exact text, then tap them or push values into KeyManager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land", shadows = [HostTextureView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    /**
     * Controllers from the first screen (MainActivity) to the one on top; followActivities pushes
     * and pops them, and the last entry is the one shown, searched and sent back presses.
     */
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private lateinit var app: Application
    /**
     * Text of the last printed screen; it starts empty, so the first show always prints because
     * every screen begins with its "==" header.
     */
    private var lastScreen = ""
    /**
     * Count of toasts already reported, compared with the running count that ShadowToast keeps.
     */
    private var toasts = 0

    @Test
    fun run() {
        app = RuntimeEnvironment.getApplication()
        // Set before any activity exists, so the first screen already sees the refused
        // registration.
        if (System.getProperty("dca.registration") == "refused") SDKManager.getInstance().registrationError = "App key refused"
        // Makes the package manager report a package named StartupApp.PILOT2_PACKAGE as installed
        // and enabled.
        if (System.getProperty("dca.pilot2") == "installed") shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = StartupApp.PILOT2_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = StartupApp.PILOT2_PACKAGE; enabled = true }
        })
        // Created once, before MainActivity, so every later bind of StreamService's component gets
        // this same binder and all activities share one service.
        val service = Robolectric.buildService(StreamService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, StreamService::class.java), service.get().onBind(Intent()),
        )
        // Connected before the first screen is created, so it starts with the aircraft already
        // linked.
        if (System.getProperty("dca.aircraft") == "connected") SDKManager.getInstance().connectAircraft()
        // The first screen is printed as created, with the splash over the SDK start.
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        stack.addLast(main)
        show()
        // Printing between create and start shows the layout as onCreate left it, before start and
        // resume change it.
        main.start().resume().visible()

        // Filled by a daemon thread so the blocking readLine never holds up the looper, and the
        // thread does not keep the JVM alive after the loop ends; it stops at end of input.
        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { commands.put(it) }
        }
        // Wall-clock deadline: for example "30" ends the loop 30000 ms from now; a missing or
        // non-numeric value gives null, and the loop runs until quit or the app closes.
        val end = System.getProperty("dca.seconds")?.toLongOrNull()?.let { System.currentTimeMillis() + it * 1000 }
        println("Commands: tap <id|text> [x y] · type <id> <text> · back · aircraft connect|disconnect · key <Name> <value> · rc c1|c2|c3 · quit")
        while (end == null || System.currentTimeMillis() < end) {
            // Runs every main-looper task due in the next STEP_MS; with the poll below waiting up
            // to the same time, the looper's clock roughly follows real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            followActivities()
            // A finishing screen with another below it was already popped by followActivities, so
            // a finishing last entry is the bottom screen.
            if (stack.last().get().isFinishing) {
                println("(back from the first screen: the app is closed)")
                break
            }
            show()
            // Waits up to STEP_MS for a line; with none, the turn ends and the looper advances
            // again.
            val line = commands.poll(STEP_MS, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == "quit") break
            // A failing command prints its message and the loop goes on.
            runCatching { command(line) }.onFailure { println("! ${it.message}") }
        }
        // Tears down from the top screen to the bottom, each step caught separately so one failing
        // controller does not skip the rest; the service goes after them.
        stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        service.destroy()
    }

    /** Starts the app's own activities as they are asked for, and goes back when one finishes. */
    private fun followActivities() {
        // Takes one started intent per call, so several starts in one turn are handled over the
        // following turns.
        val next = shadowOf(app).nextStartedActivity
        val cls = next?.component?.className
        // Only classes whose names begin with the app's package are built here; any other start is
        // only printed.
        if (next != null && cls != null && cls.startsWith("com.ralriro.drone")) {
            // Same order as Android: the old screen pauses, the new one runs through setup with
            // its intent and extras, then the old one stops.
            stack.last().pause()
            @Suppress("UNCHECKED_CAST")
            stack.addLast(Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, next).setup())
            stack[stack.size - 2].stop()
        } else if (next != null) {
            println("(opens outside the app: ${next.action ?: cls})")
        }
        // Only a finishing screen with one below is popped; the bottom one is left for the main
        // loop to see.
        if (stack.last().get().isFinishing && stack.size > 1) {
            // As Android does: the finishing screen pauses, the one below comes back, then the first stops.
            val top = stack.removeLast().pause()
            stack.last().restart().resume()
            top.stop().destroy()
        }
    }

    /**
     * The activity's window first, then every dialog still showing; find searches this list from
     * the end.
     */
    private fun windows(): List<View> =
        listOf(stack.last().get().window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun show() {
        // The whole screen is rendered to text first, so an unchanged screen is neither reprinted
        // nor screenshotted.
        val out = StringBuilder("== ${stack.last().get().javaClass.simpleName} ==\n")
        windows().forEach { describe(it, out) }
        val screen = out.toString()
        if (screen != lastScreen) {
            lastScreen = screen
            print(screen)
            screenshot()
        }
        // Only the latest toast's text is printed, so two toasts within one turn show as one line.
        val shown = ShadowToast.shownToastCount()
        if (shown != toasts) {
            toasts = shown
            println("(toast) ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun describe(view: View, out: StringBuilder) {
        // Returning here also skips every child, so nothing inside an invisible or gone group is
        // listed.
        if (view.visibility != View.VISIBLE) return
        // A shown TextureView gets a surface, as Android gives it one when it is drawn.
        if (view is TextureView && !view.isAvailable) view.setSurfaceTexture(SurfaceTexture(0))
        // Views without a positive id, or whose id has no resource name, get a null id.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val tappable = view.isClickable && view.isEnabled
        // EditText is tested before TextView because it is one; a blank TextView prints nothing,
        // and a clickable, enabled button "Start" with id btnStart prints "[btnStart: Start]".
        when {
            view is EditText -> out.append("  [$id ✎ ${view.text}]\n")
            view is TextView && view.text.isNotBlank() ->
                out.append(if (tappable) "  [${id ?: "tap"}: ${view.text}]\n" else "  ${view.text}\n")
            view is ImageView && tappable -> out.append("  [$id: ${view.contentDescription}]\n")
            view is MapView -> out.append("  [$id: map ${view.map.cameraPosition}, ${view.map.markers.size} markers, ${view.map.polylines.size} lines]\n")
            view is ViewGroup && tappable && id != null -> out.append("  [$id]\n")
        }
        // A map is described by its one summary line, so its own children are not walked.
        if (view is ViewGroup && view !is MapView) for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
    }

    /** Where Robolectric's native graphics can draw the window, the screen goes to a PNG. */
    private fun screenshot() = runCatching {
        val decor = stack.last().get().window.decorView
        // A width of 0 means the window has not been laid out, and there is nothing to draw.
        if (decor.width == 0) return@runCatching
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The same file is overwritten on each screen change.
        val file = File(System.getProperty("dca.screenshot", "target/screen.png"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun find(name: String): View? {
        // Looks the name up as an id in the app's package, then in android's; getIdentifier gives
        // 0 when missing, so null means no such id.
        val id = listOf("com.ralriro.drone", "android").map { app.resources.getIdentifier(name, "id", it) }.firstOrNull { it != 0 }
        // Windows are tried from the last one back; within each, a shown view with that id wins
        // over a text match.
        for (window in windows().reversed()) {
            (if (id != null) window.findViewById<View>(id) else null)?.takeIf { it.isShown }?.let { return it }
            byText(window, name)?.let { return it }
        }
        return null
    }

    /**
     * Depth-first, the first shown TextView whose whole text equals [text]; isShown is false when
     * any ancestor is hidden.
     */
    private fun byText(view: View, text: String): View? {
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) byText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun command(line: String) {
        // Split on single spaces, so words are separated by exactly one space.
        val words = line.split(" ")
        when (words[0]) {
            "tap" -> {
                val args = words.drop(1)
                // The last two words count as coordinates only if both parse as numbers: "tap map
                // 100 200" gives name "map" and point (100, 200), and "tap Save" gives no point.
                val coords = args.takeLast(2).mapNotNull { it.toFloatOrNull() }.takeIf { it.size == 2 }
                val name = (if (coords != null) args.dropLast(2) else args).joinToString(" ")
                val view = find(name) ?: error("nothing called '$name' on screen")
                tap(view, coords)
            }
            "type" -> (find(words[1]) as? EditText ?: error("no text field '${words[1]}'")).setText(words.drop(2).joinToString(" "))
            "back" -> (stack.last().get() as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "aircraft" -> if (words.getOrNull(1) == "disconnect") SDKManager.getInstance().disconnectAircraft()
                else SDKManager.getInstance().connectAircraft()
            "key" -> key(words.getOrElse(1) { "" }, words.drop(2).joinToString(" "))
            "rc" -> {
                val c = words.getOrNull(1) ?: ""
                // Each of c1, c2 and c3 sets exactly one flag; any other word leaves all three
                // false.
                val pressed = RcCustomButtonHardwareStatus(isC1Click = c == "c1", isC2Click = c == "c2", isC3Click = c == "c3")
                if (pressed == RcCustomButtonHardwareStatus()) error("no button '$c': rc c1|c2|c3")
                // Press then release, so listeners see the button go down and come back up.
                put(RemoteControllerKey.KeyRcHardwareState, pressed)
                put(RemoteControllerKey.KeyRcHardwareState, RcCustomButtonHardwareStatus())
            }
            else -> println("! unknown command: $line")
        }
    }

    private fun tap(view: View, coords: List<Float>?) {
        // A map is tapped at a point (its centre unless given); a list row through its list.
        if (view is MapView) {
            // Without coordinates the centre is used: a 800×400 map is tapped at (400, 200).
            val x = coords?.get(0) ?: (view.width / 2f)
            val y = coords?.get(1) ?: (view.height / 2f)
            val now = SystemClock.uptimeMillis()
            // Down and up at the same time and point make a tap, not a drag.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
            return
        }
        // Walks up from the view: if it sits directly in an AdapterView, the list gets an item
        // click for that row; otherwise it stops at the first clickable view.
        var row: View = view
        while (row.parent is View) {
            val parent = row.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(row)
                parent.performItemClick(row, position, parent.getItemIdAtPosition(position))
                return
            }
            if (row.isClickable) break
            row = parent as View
        }
        // When no clickable ancestor is found, the walk ends above the view, and the view itself
        // is clicked.
        val target = if (row.isClickable) row else view
        if (!target.isEnabled) return println("(disabled: nothing happens)")
        target.performClick()
    }

    /** The stand-in aircraft reports [text], read by the type that the key named [name] declares. */
    private fun key(name: String, text: String) {
        // Holders are searched in this order for a field named "Key" plus the name: "key Altitude
        // 12.5" finds FlightControllerKey.KeyAltitude and reads 12.5.
        val field = listOf(FlightControllerKey::class.java, BatteryKey::class.java, CameraKey::class.java, RemoteControllerKey::class.java, PerceptionKey::class.java)
            .firstNotNullOfOrNull { holder -> holder.declaredFields.firstOrNull { it.name == "Key$name" } } ?: error("no key '$name'")
        field.isAccessible = true
        // The field's declared type is DJIKeyInfo<T>, and its first type argument is the value
        // type the text is read as.
        val type = (field.genericType as ParameterizedType).actualTypeArguments[0]
        val value: Any? = when {
            // Only "true" and "false" are accepted.
            type == java.lang.Boolean::class.java -> text.toBooleanStrictOrNull()
            type == java.lang.Integer::class.java -> text.toIntOrNull()
            type == java.lang.Double::class.java -> text.toDoubleOrNull()
            type == String::class.java -> text
            // Two comma-separated numbers, taken in order: "22.5, 114.0" gives
            // LocationCoordinate2D(22.5, 114.0).
            type == LocationCoordinate2D::class.java -> text.split(",").mapNotNull { it.trim().toDoubleOrNull() }
                .takeIf { it.size == 2 }?.let { LocationCoordinate2D(it[0], it[1]) }
            // Enum values match the constant's exact name.
            type is Class<*> && type.isEnum -> type.enumConstants.firstOrNull { (it as Enum<*>).name == text }
            else -> null
        }
        @Suppress("UNCHECKED_CAST")
        put(field.get(null) as DJIKeyInfo<Any>, value ?: error("'$text' does not read as ${type.typeName}"))
    }

    /**
     * Builds the key from [info] and puts the value through KeyManager.
     */
    private fun <T> put(info: DJIKeyInfo<T>, value: T) = KeyManager.getInstance().put(KeyTools.createKey(info), value)

    private companion object {
        const val STEP_MS = 50L
    }
}
