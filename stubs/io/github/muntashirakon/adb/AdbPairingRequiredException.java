// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: thrown when
// adbd's TLS port does not take this client's certificate (the key is not paired, or no longer).
package io.github.muntashirakon.adb;

public class AdbPairingRequiredException extends Exception {
    public AdbPairingRequiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
