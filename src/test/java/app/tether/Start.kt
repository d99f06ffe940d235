package app.tether

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioSetup
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start: the program as Android starts it, under Robolectric. The application comes first,
 * then the launcher, or the activity that `start.activity` names, with `start.action`,
 * `start.data` and extras given as `start.es.NAME` (text), `start.ez.NAME` (true/false),
 * `start.ei.NAME` and `start.el.NAME` (numbers), like `am start`. With `start.receiver` the
 * intent goes out as an ordered broadcast to that receiver instead, and its result is printed.
 * `start.firstRunDone=true` finishes the first run first, as setup does at its end; `start.lang=TAG`
 * chooses the app's language.
 *
 * A screen that starts another of the app's screens hands over to it, as on the phone. The texts
 * of the last screen are printed top to bottom (a dialog's after them) and the screen is saved to
 * `start.png` (target/start.png unless given).
 *
 *     mvn -o -B test -Dtest=Start -Dstart.activity=app.tether.ui.CallActivity -Dstart.ez.keypad=true
 *
 * It runs only when named, as its name is not a test's.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        if (System.getProperty("start.firstRunDone").toBoolean()) RelioSetup.finishFirstRun(app)
        // Chosen as the Language page does; Android then applies it to the screens, which Robolectric leaves to the caller.
        System.getProperty("start.lang")?.let { RelioLocale.choose(app, it); RuntimeEnvironment.setQualifiers("+b+" + it.replace('-', '+')) }
        val intent = intent()
        val receiver = System.getProperty("start.receiver")
        if (receiver != null) return println(broadcast(intent.setClassName(app, receiver)))
        val named = System.getProperty("start.activity")
        var next: Intent? = if (named != null) intent.setClassName(app, named)
            else app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtras(intent)
        var shown: Activity? = null
        var hops = 0
        while (next != null && hops++ < 8) {
            shown?.let { if (it.isFinishing) println("(${it.javaClass.simpleName} closed)") }
            shown = open(next)
            // Of what it started, the app's own screens come up over it; others are only named.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            started.filter { it.component?.packageName != app.packageName }.forEach { println("started: $it") }
            next = started.lastOrNull { it.component?.packageName == app.packageName }
        }
        show(shown!!)
    }

    /** The intent from the properties. */
    private fun intent(): Intent {
        val i = Intent()
        System.getProperty("start.action")?.let { i.action = it }
        System.getProperty("start.data")?.let { i.data = Uri.parse(it) }
        for (p in System.getProperties().stringPropertyNames().filter { it.startsWith("start.e") }) {
            val (kind, name) = p.removePrefix("start.").split('.', limit = 2).takeIf { it.size == 2 } ?: continue
            val v = System.getProperty(p)
            when (kind) {
                "es" -> i.putExtra(name, v)
                "ez" -> i.putExtra(name, v.toBoolean())
                "ei" -> i.putExtra(name, v.toInt())
                "el" -> i.putExtra(name, v.toLong())
            }
        }
        return i
    }

    /** Creates the activity; unless it closed itself in onCreate, starts and shows it. */
    private fun open(intent: Intent): Activity {
        println("== ${intent.component?.className} ${intent.action ?: ""} ${intent.extras?.keySet() ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
        settle()
        return c.get()
    }

    private fun broadcast(intent: Intent): String? {
        var result: String? = null
        var done = false
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { result = resultData; done = true }
        }, null, Activity.RESULT_OK, null, null)
        val until = System.currentTimeMillis() + 60_000
        while (!done && System.currentTimeMillis() < until) settle()
        return result
    }

    /** Runs what the main thread has due, a little at a time, so background work can land. */
    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }

    /** Lays the screen out at the display's size, prints its texts and saves it as a PNG. */
    private fun show(a: Activity) {
        val decor = a.window.decorView
        val dm = a.resources.displayMetrics
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels)
        texts(decor).forEach { println(it) }
        (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }?.let { d ->
            println("-- dialog")
            texts(d.window!!.decorView).forEach { println(it) }
        }
        val png = File(System.getProperty("start.png") ?: "target/start.png")
        png.absoluteFile.parentFile.mkdirs()
        val bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${png.path}")
    }

    /** The shown texts, top to bottom, then start to end. */
    private fun texts(root: View): List<String> {
        val found = ArrayList<Pair<Rect, String>>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            val r = Rect()
            if (v is TextView && v.text.isNotBlank() && v.getGlobalVisibleRect(r)) found += r to v.text.toString().replace('\n', ' ')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found.sortedWith(compareBy({ it.first.top }, { it.first.left })).map { it.second }
    }
}
