package com.ralvotec.relio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;

/** Owns the optional app-local hotspot; state changes run on the host handler. */
public final class LocalFileHotspot {
  public static final String SETTING = "offer_local_file_hotspot";
  public static final String OFF = "off";
  public static final String STARTING = "starting";
  public static final String RETRYING = "retrying";
  public static final String PERMISSION = "permission";
  public static final String CALL = "call";
  public static final String INCOMPATIBLE = "incompatible";
  public static final String LOCATION = "location";
  public static final String CONCURRENCY = "concurrency";
  public static final String ON = "on";

  /** Host integration points. */
  public interface Owner {
    Context context();

    SharedPreferences prefs();

    String startRefusal();

    boolean inCall();

    void hotspotChanged();
  }

  /** Immutable snapshot of the hotspot's network name and secret. */
  public static final class Credentials {
    public final String ssid;
    public final String password;
    public final boolean sae;

    Credentials(String ssid, String password, boolean sae) {
      this.ssid = ssid;
      this.password = password;
      this.sae = sae;
    }

    /** Wi-Fi QR payload with the special characters escaped. */
    public String wifiQR() {
      return "WIFI:T:" + (sae ? "SAE" : "WPA") + ";S:" + escape(ssid) +
          ";P:" + escape(password) + ";;";
    }

    private static String escape(String value) {
      // The backslash is escaped first so the backslashes added by the later replacements are not
      // doubled.
      return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
          .replace(":", "\\:").replace("\"", "\\\"");
    }
  }

  private final Owner owner;
  private final Handler handler;
  private volatile boolean enabled;
  private volatile boolean closed;
  private volatile String status = OFF;
  private volatile String failure = "";
  private volatile boolean incompatibleMode;
  private volatile WifiManager.LocalOnlyHotspotReservation active;
  private volatile WifiManager.LocalOnlyHotspotCallback pending;
  private volatile Credentials credentials;
  private long retryAt;
  private int failures;

  public LocalFileHotspot(Owner owner, Handler handler) {
    this.owner = owner;
    this.handler = handler;
    // At construction the stored setting is read directly; later changes go through apply on the
    // handler.
    enabled = owner.prefs().getBoolean(SETTING, false);
  }

  public static String requiredPermission() {
    return Build.VERSION.SDK_INT >= 33 ? android.Manifest.permission.NEARBY_WIFI_DEVICES
        : android.Manifest.permission.ACCESS_FINE_LOCATION;
  }

  public static String[] requestedPermissions() {
    return Build.VERSION.SDK_INT >= 33 ? new String[] { requiredPermission() }
        : new String[] { requiredPermission(), android.Manifest.permission
            .ACCESS_COARSE_LOCATION };
  }

  public static boolean permitted(Context context) {
    return context.checkSelfPermission(requiredPermission())
            == PackageManager.PERMISSION_GRANTED &&
        context.checkSelfPermission(android.Manifest.permission.CHANGE_WIFI_STATE)
            == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean locationReady(Context context) {
    if (Build.VERSION.SDK_INT >= 33) return true;
    LocationManager location = context.getSystemService(LocationManager.class);
    return location == null || location.isLocationEnabled();
  }

  /** Whether the device can keep a Wi-Fi connection while running a hotspot. */
  public static boolean staApConcurrency(Context context) {
    WifiManager wifi = context.getApplicationContext()
        .getSystemService(WifiManager.class);
    try {
      return wifi != null && wifi.isStaApConcurrencySupported();
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /** Whether the phone's default network carries a VPN transport.
   *  Null when the default network is unreadable. */
  public static Boolean usesVpn(Context context) {
    try {
      ConnectivityManager connectivity =
          context.getSystemService(ConnectivityManager.class);
      NetworkCapabilities capabilities = connectivity == null ? null
          : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
      return capabilities == null ? null
          : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  public void enable(boolean value) {
    owner.prefs().edit().putBoolean(SETTING, value).apply();
    // The preference is written at once, but the state change runs on the handler with the
    // callbacks.
    handler.post(() -> apply(value));
  }

  private void apply(boolean value) {
    // Re-enabling, or disabling with no reservation held, only refreshes status and keeps the
    // backoff. Disabling while a reservation is held still goes on to release it.
    if (enabled == value && (value || active == null)) {
      update();
      return;
    }
    enabled = value;
    retryAt = 0L;
    failures = 0;
    incompatibleMode = false;
    if (!value) {
      release();
      owner.hotspotChanged();
    }
    update();
  }

  public boolean enabled() {
    return enabled;
  }

  public String status() {
    return status;
  }

  public String failure() {
    return failure;
  }

  public Credentials credentials() {
    return credentials;
  }

  public boolean owns() {
    return active != null;
  }

  public boolean incompatibleMode() {
    return incompatibleMode;
  }

  /** Non-null only when the enabled hotspot intentionally waits for a transient condition. */
  public String waitingReason() {
    String value = status;
    return enabled && !closed && (CONCURRENCY.equals(value) || INCOMPATIBLE.equals(value)) ?
        value : null;
  }

  public String state() {
    if (!enabled || closed) return OFF;
    return credentials != null ? ON : STARTING;
  }

  public String detail() {
    switch (status) {
      case PERMISSION:
        return "Allow Wi-Fi access to start";
      case LOCATION:
        return "Turn on Location to start";
      case CALL:
        return "Waiting for the call to finish";
      case CONCURRENCY:
        return "Waiting · call audio needs this phone's Wi-Fi";
      case INCOMPATIBLE:
        return "Waiting · internet sharing is on";
      case STARTING:
        return "Starting…";
      case ON:
        return "On · Local Wi-Fi";
      case OFF:
        return "Off";
      default:
        // RETRYING and the briefly empty status from fail land here and show the last failure
        // reason.
        return failure + " · Retrying";
    }
  }

  public void update() {
    if (closed || !enabled) {
      setStatus(OFF);
      return;
    }
    // A request is in flight or a reservation is held, so no second start is issued.
    if (active != null || pending != null) return;
    Context context = owner.context();
    if (!permitted(context)) {
      setStatus(PERMISSION);
      return;
    }
    if (!locationReady(context)) {
      setStatus(LOCATION);
      return;
    }
    if (owner.inCall()) {
      setStatus(CALL);
      return;
    }
    String refusal = owner.startRefusal();
    if (refusal != null) {
      // Any refusal other than concurrency is shown as incompatible.
      setStatus(CONCURRENCY.equals(refusal) ? CONCURRENCY : INCOMPATIBLE);
      return;
    }
    // Inside the backoff window nothing starts; the update posted by fail re-enters once the
    // window ends.
    if (SystemClock.elapsedRealtime() < retryAt) return;
    WifiManager wifi = context.getApplicationContext().getSystemService(WifiManager.class);
    if (wifi == null) {
      fail("Wi-Fi unavailable", false);
      return;
    }
    setStatus(STARTING);
    WifiManager.LocalOnlyHotspotCallback callback =
        new WifiManager.LocalOnlyHotspotCallback() {
          @Override
          public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            // The callback belongs to a superseded request, or the hotspot was disabled or closed.
            // The reservation is closed so it is not kept open.
            if (!enabled || closed || pending != this) {
              reservation.close();
              return;
            }
            SoftApConfiguration config = reservation.getSoftApConfiguration();
            String ssid = config == null ? null : ssid(config);
            String password = config == null ? null : config.getPassphrase();
            int security = config == null ? -1 : config.getSecurityType();
            // Only pure WPA3-SAE is labelled SAE. Transition mode is advertised as WPA in the QR
            // payload.
            boolean sae = security == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE;
            // The credentials are accepted only with an SSID of 1–32 UTF-8 bytes, a passphrase of
            // 8–63 characters, and WPA2 or WPA3 security. Otherwise the reservation is released
            // and the start is retried.
            if (ssid == null || ssid.isEmpty() ||
                ssid.getBytes(StandardCharsets.UTF_8).length > 32 || password == null ||
                password.length() < 8 || password.length() > 63 ||
                !(sae || security == SoftApConfiguration.SECURITY_TYPE_WPA2_PSK
                    || security == SoftApConfiguration.SECURITY_TYPE_WPA3_SAE_TRANSITION)) {
              pending = null;
              reservation.close();
              fail("Secure local hotspot unavailable", false);
              return;
            }
            active = reservation;
            credentials = new Credentials(ssid, password, sae);
            failures = 0;
            incompatibleMode = false;
            setStatus(ON);
            owner.hotspotChanged();
          }

          @Override
          public void onStopped() {
            // Stops reported to a superseded callback are ignored, so they cannot clear a newer
            // request.
            if (pending != this) return;
            pending = null;
            active = null;
            credentials = null;
            fail("Android stopped the local hotspot", false);
            owner.hotspotChanged();
          }

          @Override
          public void onFailed(int reason) {
            if (pending != this) return;
            pending = null;
            String label;
            switch (reason) {
              case ERROR_NO_CHANNEL:
                label = "No Wi-Fi channel available";
                break;
              case ERROR_GENERIC:
                label = "Android could not start the local hotspot";
                break;
              case ERROR_INCOMPATIBLE_MODE:
                label = "Another Wi-Fi mode is active";
                break;
              case ERROR_TETHERING_DISALLOWED:
                label = "Hotspot restricted by Android";
                break;
              default:
                label = "Android could not start the local hotspot";
                break;
            }
            fail(label, reason == ERROR_INCOMPATIBLE_MODE);
          }
        };
    // The callback is set before the start call so the identity checks in its methods match this
    // request.
    pending = callback;
    try {
      wifi.startLocalOnlyHotspot(callback, handler);
    } catch (RuntimeException failed) {
      pending = null;
      fail(failed instanceof SecurityException ? "Wi-Fi access unavailable" :
          "Android could not start the local hotspot", false);
    }
  }

  private static String ssid(SoftApConfiguration config) {
    // From API 33 the SSID comes from its raw bytes, decoded as UTF-8.
    if (Build.VERSION.SDK_INT >= 33) {
      WifiSsid value = config.getWifiSsid();
      return value == null ? null : new String(value.getBytes(), StandardCharsets.UTF_8);
    }
    return config.getSsid();
  }

  private void setStatus(String value) {
    if (value.equals(status)) return;
    status = value;
    owner.hotspotChanged();
  }

  private void fail(String reason, boolean incompatible) {
    // The backoff runs 5 s, 10 s, 20 s, 40 s and 80 s, then stays at 120 s, because 5,000 << 5 is
    // 160,000. The shift is capped at 5, so failures cannot overflow it.
    long wait = Math.min(120_000L, 5_000L << Math.min(failures, 5));
    retryAt = SystemClock.elapsedRealtime() + wait;
    failures++;
    failure = reason;
    incompatibleMode = incompatible;
    // The status is cleared so setStatus always notifies, even when it was already RETRYING with a
    // different reason.
    status = "";
    setStatus(RETRYING);
    // The extra 50 ms lets the delayed update land after retryAt, so the elapsed-time check
    // passes.
    handler.postDelayed(this::update, Math.max(0L, retryAt - SystemClock.elapsedRealtime()) + 50L);
  }

  private void release() {
    pending = null;
    credentials = null;
    if (active != null) {
      active.close();
      active = null;
    }
  }

  public void close() {
    closed = true;
    // closed is visible at once to update and to the callbacks, while the reservation itself is
    // released on the handler.
    handler.post(this::release);
  }
}
