package app.tether.helper;

public final class R {
  private R() {}
}
