/*
 * Parses a JSON release description into a validated AppRelease, refusing other package names, and
 * builds the APK path from the version code.
 */
package com.beltatro.plantsync

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

data class AppRelease(
    val code: Long,
    val name: String,
    val bytes: Long,
    val sha256: String,
) {
    init {
        require(code > 0 && name.isNotBlank() && name.length <= 64)
        // Size is 1 to 500,000,000 bytes; the hash must be 64 lowercase hex characters, so
        // uppercase digests are rejected.
        require(bytes in 1..500_000_000L && Regex("[0-9a-f]{64}").matches(sha256))
    }

    /**
     * For code 42 this yields /android/plantsync-42.apk.
     */
    val path: String get() = "/android/plantsync-$code.apk"

    companion object {
        fun parse(json: String): AppRelease {
            // Missing keys make getValue throw instead of defaulting.
            val root = Json.parseToJsonElement(json).jsonObject
            require(root.getValue("packageName").jsonPrimitive.content == "com.beltatro.plantsync")
            return AppRelease(
                code = root.getValue("versionCode").jsonPrimitive.long,
                name = root.getValue("versionName").jsonPrimitive.content,
                bytes = root.getValue("bytes").jsonPrimitive.long,
                sha256 = root.getValue("sha256").jsonPrimitive.content,
            )
        }
    }
}
