package com.ralvotec.relio;

/** Pure availability policy for the "Offer local file hotspot" toggle. */
public final class FileHotspotPolicy {
  private FileHotspotPolicy() {}

  /**
   * Returns why the local file hotspot may not start or keep running, or {@code null} when it
   * may.
   */
  public static String decide(boolean unsupported, boolean enabled, boolean running,
      boolean permitted, boolean locationReady, boolean busy, boolean startBlocked,
      boolean tethering, boolean staApConcurrency, boolean needsWifi) {
    // When disabled, a reason is only reported while a running hotspot is busy.
    if (unsupported) return "unavailable";
    if (!enabled) return busy && running ? "busy" : null;
    if (!permitted) return "permission";
    if (!locationReady) return "location";
    // A running hotspot ignores busy and start blocks, and only tethering stops it.
    if (running) return tethering ? "incompatible" : null;
    if (busy) return "busy";
    if (startBlocked || tethering) return "incompatible";
    if (!staApConcurrency && needsWifi) return "concurrency";
    return null;
  }
}
