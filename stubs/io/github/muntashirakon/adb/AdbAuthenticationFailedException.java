// Stand-in for libadb-android (io.github.muntashirakon.adb), which no registry serves: thrown when
// adbd refuses the key's signature and the manager may not ask for the key to be allowed.
package io.github.muntashirakon.adb;

public class AdbAuthenticationFailedException extends Exception {
    public AdbAuthenticationFailedException(String message) {
        super(message);
    }
}
