package com.ralvotec.relio

/** The secret-key filter per prefs store. A pattern ending in `*` matches every key with
 *  that prefix. */
object RelioStateSecrets {
    val SECRET: Map<String, Set<String>> = mapOf(
        "keys" to setOf("sw_priv", "software_key", "sw_pub"),
        "helper" to setOf("token", "port"),
        "tunnel" to setOf("token", "port"),
        "setup" to setOf("intent_nonce"),
        "support" to setOf("secret"),
        "push" to setOf("secret.*"),
        "app" to setOf("local_wifi_group_pass"),
    )

    /**
     * A store absent from SECRET has no secret keys. With "secret.*", the prefix is "secret.",
     * matched literally: "secret.a1" is secret and "secretx" is not.
     */
    fun isSecret(store: String, key: String): Boolean =
        SECRET[store]?.any { k -> k == key || (k.endsWith("*") && key.startsWith(k.dropLast(1))) } == true
}
