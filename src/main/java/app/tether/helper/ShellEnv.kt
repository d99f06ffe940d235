package app.tether.helper

import android.content.Context
import android.media.AudioManager
import android.os.Looper

/**
 * The helper's Android surroundings. Under app_process (the shell uid) no application exists, so the
 * system context of an ActivityThread made for this process stands in; where the helper shares a
 * process with the app, the app's own context is used.
 */
object ShellEnv {

    @Volatile
    private var ctx: Context? = null

    /** A usable Context; [init] runs on first use. */
    val context: Context
        get() = ctx ?: init()

    val audioManager: AudioManager
        get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Finds or makes the context: the running application's, else the system context of app_process. */
    @Synchronized
    fun init(): Context {
        ctx?.let { return it }
        val thread = Class.forName("android.app.ActivityThread")
        val made = thread.getMethod("currentApplication").invoke(null) as Context? ?: run {
            if (Looper.getMainLooper() == null) Looper.prepareMainLooper()
            val at = thread.getMethod("systemMain").invoke(null)
            thread.getMethod("getSystemContext").invoke(at) as Context
        }
        ctx = made
        return made
    }

    /** One line on stderr, which the launch sends to the helper's log file. */
    fun log(line: String) {
        System.err.println(HelperLog.line(line))
    }
}
