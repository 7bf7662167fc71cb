/*
 * Talks to the household's sync server over OkHttp and keeps the server address and session token
 * in the "plantsync" SharedPreferences. request and upload both go through send, which runs the
 * blocking call on Dispatchers.IO, adds the token when one is saved, and parses the reply as JSON.
 * A non-2xx status raises ApiException. auth saves a new server and token only after sign-in
 * succeeds, and logout clears the session keys. connect and disconnect manage a server-sent-event
 * stream, and a counter stops an old stream from reporting failure.
 */
package com.beltatro.plantsync.data

import android.app.Application
import android.content.Context
import com.beltatro.plantsync.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The household's sync server: every call carries the saved session token, and answers are
 * JSONObject or JSONArray.
 */
class PlantApi(app: Application) {
    val prefs = app.getSharedPreferences("plantsync", Context.MODE_PRIVATE)
    /**
     * An empty token makes send leave out the Authorization header.
     */
    val token: String get() = prefs.getString("token", "") ?: ""
    /**
     * Falls back to the build's default address until auth saves one.
     */
    val server: String get() = prefs.getString("server", null) ?: BuildConfig.DEFAULT_SERVER
    private val client = OkHttpClient()
    // The live stream stays open without traffic between changes, so it has no read timeout.
    private val streams = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private var source: EventSource? = null
    // Counts connections, so a stream closed by disconnect can tell it is no longer the current one.
    @Volatile private var stream = 0

    /**
     * Posts JSON when a body is given and sends a plain GET otherwise.
     */
    suspend fun request(path: String, body: JSONObject? = null): Any =
        send(server + path, body?.toString()?.toRequestBody("application/json".toMediaType()))

    private suspend fun send(url: String, body: RequestBody?): Any = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(url)
        // The raw token is the whole header value, with no scheme prefix.
        if (token.isNotBlank()) builder.header("Authorization", token)
        if (body != null) builder.post(body)
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body.string()
            // The error text is the body's "message" field when the body parses and the field
            // isn't blank; otherwise it reads "Request failed (404)" for a 404.
            if (!response.isSuccessful) throw ApiException(response.code,
                runCatching { JSONObject(text).optString("message") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Request failed (${response.code})")
            // nextValue may return a JSONObject, a JSONArray or a plain value, so the result is
            // Any and callers cast it.
            JSONTokener(text).nextValue()
        }
    }

    suspend fun auth(email: String, password: String, name: String?, base: String, setupCode: String) {
        // Surrounding spaces and one trailing slash are dropped, so "host/" and "host" save the
        // same root.
        val root = base.trim().removeSuffix("/")
        val json = "application/json".toMediaType()
        // Sign-up runs only when a name is given. If it fails, send throws and sign-in is never
        // tried.
        if (name != null) send("$root/api/collections/users/records", JSONObject().put("email", email).put("password", password)
            .put("passwordConfirm", password).put("name", name).put("setupCode", setupCode).toString().toRequestBody(json))
        val response = send("$root/api/collections/users/auth-with-password",
            JSONObject().put("identity", email).put("password", password).toString().toRequestBody(json)) as JSONObject
        // The root and token are written only here, after sign-in answered with a token.
        prefs.edit().putString("server", root).putString("token", response.getString("token")).apply()
    }

    /** Forgets the session and everything kept for it; the server addresses stay. */
    fun logout() {
        val edit = prefs.edit()
        listOf("token", "user", "cache", "selection", "pendingCare", "plantDraft").forEach { edit.remove(it) }
        // Per-plant edit drafts have keys that start with "plantEdit:", so they are removed by
        // prefix.
        prefs.all.keys.filter { it.startsWith("plantEdit:") }.forEach { edit.remove(it) }
        edit.apply()
    }

    fun connect(onEvent: () -> Unit, onFail: () -> Unit) {
        // The counter moves before the stream opens, so callbacks from any earlier stream no
        // longer match.
        val mine = ++stream
        val request = Request.Builder().url("$server/api/realtime").header("Authorization", token).build()
        source = EventSources.createFactory(streams).newEventSource(request, object : EventSourceListener() {
            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // Only "change" events reach onEvent; other event types are ignored.
                if (type == "change") onEvent()
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                if (stream == mine) onFail()
            }

            // A stream the server ends is dropped as well: no more changes come through it.
            override fun onClosed(eventSource: EventSource) {
                if (stream == mine) onFail()
            }
        })
    }

    fun disconnect() {
        // The counter is bumped before cancel, so the failure or close that cancel causes is not
        // reported through onFail.
        stream++
        source?.cancel()
        source = null
    }

    suspend fun upload(id: String, bytes: ByteArray, version: Int): Any =
        send("$server/api/plantsync/photo/$id?version=$version", bytes.toRequestBody("image/jpeg".toMediaType()))

    fun photoUrl(plant: Plant, fileToken: String): String? =
        if (plant.photo.isBlank()) null else "$server/api/files/${plant.collection}/${plant.id}/${plant.photo}?token=$fileToken"
}
