package app.tether.update

/**
 * One failure in a check-download-verify-install, with its cause.
 */
class UpdateError(val kind: Kind, cause: Throwable? = null) : Exception(kind.name, cause) {
    /**
     * Each kind's name becomes the exception message.
     */
    enum class Kind {
        NETWORK, NO_APK, DOWNLOAD, CHECKSUM,
        NOT_THIS_APP, OTHER_KEY, NOT_NEWER, INSTALL,
    }
}
