package com.ralvotec.relio

import android.content.Context
import android.os.IBinder
import app.tether.helper.ShellEnv
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject

object ShellWifi {
  const val PREFIX = "RELIO-WIFI "

  // SoftApConfiguration security types, as read through getSecurityType().
  private const val SEC_OPEN = 0
  private const val SEC_WPA2 = 1
  private const val SEC_WPA3 = 3

  // The shell command run under app_process, with the apk as CLASSPATH.
  fun command(
    apk: String,
    command: String,
  ): String {
    // Only lowercase letters are allowed because the command is placed unquoted into the shell
    // line.
    require(command.matches(Regex("[a-z]+"))) { "bad command" }
    // The path goes unquoted into the CLASSPATH assignment, so quotes and spaces are refused.
    require(apk.none { it == '\'' || it == '"' || it == ' ' }) { "bad path" }
    return "CLASSPATH=$apk app_process / ${CLASS} $command 2>/dev/null"
  }

  private const val CLASS = "com.ralvotec.relio.ShellWifi"

  /** One-line result the app parses out of the shell output. */
  fun line(o: JSONObject): String = PREFIX + o

  fun parse(output: String): JSONObject? =
    output
      .lineSequence()
      .map { it.trim() }
      .firstOrNull { it.startsWith(PREFIX) }
      ?.removePrefix(PREFIX)
      ?.let { runCatching { JSONObject(it) }.getOrNull() }

  /** The credentials portal state from a `softap` result, or null when there is no usable AP. */
  fun credentials(answer: JSONObject?): JSONObject? {
    if (answer == null || !answer.optBoolean("ok")) return null
    val ssid = answer.optString("ssid")
    val pass = answer.optString("pass")
    val sec = answer.optInt("sec", -1)
    // The limit is 32 bytes of UTF-8, not 32 characters. For example, "café" takes 5 bytes.
    if (ssid.isEmpty() || ssid.toByteArray().size > 32) return null
    // The range 1..3 rejects open (0) and unknown (-1) security types.
    if (pass.length !in 8..63 || sec !in SEC_OPEN + 1..SEC_WPA3) return null
    return JSONObject()
      .put("ssid", ssid)
      .put("pass", pass)
      .put("sae", sec == SEC_WPA3)
      .put("fixed", true)
      .put("hidden", answer.optBoolean("hidden"))
  }

  /** Why a `softap` or `setpass` result gives no usable hotspot, in words for the log. */
  fun why(reply: JSONObject): String =
    when (val err = reply.optString("err")) {
      // An ok answer whose name or passphrase the app cannot use.
      "" -> if (reply.optBoolean("ok")) "the hotspot's name or password is not usable" else "no reason given"
      "none" -> "no hotspot is configured on this phone"
      "bad-request" -> "the password is not 8 to 63 printable characters"
      "unsupported" -> "this Android cannot set a password for the hotspot's security type"
      "rejected" -> "Android refused the new hotspot settings"
      "not-saved" -> "Android did not save the new password"
      "SecurityException" -> "Android did not let the shell reach the hotspot settings"
      "NoSuchMethodException", "ClassNotFoundException" -> "this Android has no hotspot settings call the shell knows ($err)"
      else -> "the shell failed ($err)"
    }

  // --- The helper, run under app_process ---

  @JvmStatic
  fun main(args: Array<String>) {
    val out =
      try {
        when (args.firstOrNull()) {
          "softap" -> softap(ShellEnv.context)
          "setpass" -> setPassword(ShellEnv.context, readLine())
          else -> JSONObject().put("ok", false).put("err", "unknown command")
        }
      } catch (e: Throwable) {
        // The very top-level boundary: a result line that always names the cause.
        val cause = (e as? InvocationTargetException)?.targetException ?: e
        JSONObject().put("ok", false).put("err", cause.javaClass.simpleName)
      }
    println(line(out))
    // Flushing before System.exit keeps the result line from being lost. The exit code is always
    // 0, and success is carried in the JSON.
    System.out.flush()
    System.exit(0)
  }

  /** The wifi service interface, fetched reflectively. */
  private fun service(): Any {
    val sm = Class.forName("android.os.ServiceManager")
    val binder = sm.getMethod("getService", String::class.java).invoke(null, "wifi") as IBinder?
    val stub = Class.forName("android.net.wifi.IWifiManager\$Stub")
    // A null interface throws here, and main reports it as the exception's class name.
    return stub.getMethod("asInterface", IBinder::class.java).invoke(null, binder)!!
  }

  private fun config(
    ctx: Context,
    service: Any,
  ): Any? =
    // Directly from the service, else through a WifiManager wrapped around it.
    runCatching {
      service.javaClass.getMethod("getSoftApConfiguration").invoke(service)
    }.getOrNull()
      ?: runCatching {
        val wmc = Class.forName("android.net.wifi.WifiManager")
        val iwm = Class.forName("android.net.wifi.IWifiManager")
        // The constructor is not public, so access must be forced.
        val ctor = wmc.getDeclaredConstructor(Context::class.java, iwm).apply { isAccessible = true }
        val wm = ctor.newInstance(ctx, service)
        wmc.getMethod("getSoftApConfiguration").invoke(wm)
      }.getOrNull()

  private fun softap(ctx: Context): JSONObject {
    val cfg = config(ctx, service()) ?: return JSONObject().put("ok", false).put("err", "none")
    return describe(cfg)
  }

  private fun describe(cfg: Any): JSONObject {
    val c = cfg.javaClass
    val ssid =
      runCatching {
        (c.getMethod("getWifiSsid").invoke(cfg))?.let {
          val bytes = it.javaClass.getMethod("getBytes").invoke(it) as ByteArray
          // This decodes with the default charset. If getWifiSsid is missing or fails, getSsid is
          // used instead.
          String(bytes)
        }
      }.getOrElse {
        // Fallback: the plain-string accessor.
        c.getMethod("getSsid").invoke(cfg) as String?
      }
    return JSONObject()
      .put("ok", true)
      .put("ssid", ssid ?: "")
      .put("pass", (c.getMethod("getPassphrase").invoke(cfg) as String?) ?: "")
      .put("sec", c.getMethod("getSecurityType").invoke(cfg) as Int)
      .put("band", c.getMethod("getBand").invoke(cfg) as Int)
      // Absent hidden flag means visible.
      .put(
        "hidden",
        runCatching { c.getMethod("isHiddenSsid").invoke(cfg) as Boolean }.getOrElse { false },
      )
  }

  /**
   * The passphrase must be 8..63 printable ASCII characters with no leading or trailing space. For
   * example, " abcdefgh" fails.
   */
  fun validPass(pass: String?): Boolean =
    pass != null &&
      pass.length in 8..63 &&
      pass.all { it.code in 0x20..0x7E } &&
      !pass.startsWith(" ") &&
      !pass.endsWith(" ")

  // An open AP gets WPA2; the secured types are kept as they are.
  fun securityFor(current: Int): Int? =
    when (current) {
      SEC_OPEN -> SEC_WPA2
      // Types 1..3 are kept. Any other type gives null, which becomes "unsupported".
      SEC_WPA2, 2, SEC_WPA3 -> current
      else -> null
    }

  private fun setPassword(
    ctx: Context,
    pass: String?,
  ): JSONObject {
    if (!validPass(pass)) return JSONObject().put("ok", false).put("err", "bad-request")
    val svc = service()
    val cfg = config(ctx, svc) ?: return JSONObject().put("ok", false).put("err", "none")
    // Needs a configured AP with an SSID.
    val desc = describe(cfg)
    val ssid = desc.optString("ssid")
    if (ssid.isEmpty()) return JSONObject().put("ok", false).put("err", "none")
    // An identical passphrase skips the write.
    if (desc.optString("pass") == pass) return desc.put("unchanged", true)
    val cfgCls = Class.forName("android.net.wifi.SoftApConfiguration")
    val current = cfgCls.getMethod("getSecurityType").invoke(cfg) as Int
    val sec = securityFor(current) ?: return JSONObject().put("ok", false).put("err", "unsupported")
    val builderCls = Class.forName("android.net.wifi.SoftApConfiguration\$Builder")
    val builder =
      builderCls.getConstructor(cfgCls).newInstance(cfg).also {
        it.javaClass.getMethod("setPassphrase", String::class.java, Int::class.javaPrimitiveType)
          .invoke(it, pass, sec)
      }
    val newCfg = builder.javaClass.getMethod("build").invoke(builder)
    // Called with the shell's package name.
    val iwmCls = Class.forName("android.net.wifi.IWifiManager")
    val setter =
      runCatching {
        iwmCls.getMethod("setSoftApConfiguration", cfgCls, String::class.java)
      }.getOrNull()
        ?: iwmCls.methods.firstOrNull { m ->
          m.name == "setSoftApConfiguration" && m.parameterTypes.size == 2
        }
        ?: return JSONObject().put("ok", false).put("err", "unsupported")
    // A null or non-Boolean result counts as rejected.
    val ok = setter.invoke(svc, newCfg, "com.android.shell") == true
    if (!ok) return JSONObject().put("ok", false).put("err", "rejected")
    // Poll until the config actually carries the new passphrase.
    repeat(10) {
      (config(ctx, svc)?.let(::describe))?.let {
        if (it.optString("pass") == pass) return it
      }
      Thread.sleep(200)
    }
    return JSONObject().put("ok", false).put("err", "not-saved")
  }
}
