/*
 * Holds the plant-care screen state in one state flow, seeded from shared preferences and kept
 * current by a push connection plus a ten-second polling loop. Most user operations go through
 * action, which blocks overlapping work, toggles loading and turns failures into an error message;
 * each typically posts to the server and then calls refresh. refresh runs under a mutex, caches
 * the raw payload and prunes the selection. Care batches and plant drafts are written to
 * preferences before they are sent, so a failed send can be retried or resumed later.
 */
package com.beltatro.plantsync

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beltatro.plantsync.data.ApiException
import com.beltatro.plantsync.data.Member
import com.beltatro.plantsync.data.Plant
import com.beltatro.plantsync.data.PlantApi
import com.beltatro.plantsync.data.Room
import com.beltatro.plantsync.data.Snapshot
import com.beltatro.plantsync.data.parseSnapshot
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class PlantViewModel(app: Application) : AndroidViewModel(app) {
  val api = PlantApi(app)
  /**
   * Starts from saved data: an unparsable cache falls back to an empty Snapshot, and pending is
   * true whenever a "pendingCare" body is stored.
   */
  private val mutable = MutableStateFlow(ScreenState(
    signedIn = api.token.isNotBlank(),
    snapshot = runCatching { parseSnapshot(JSONObject(api.prefs.getString("cache", "{}")!!)) }.getOrDefault(Snapshot()),
    selection = api.prefs.getStringSet("selection", emptySet())!!.toSet(),
    pending = api.prefs.contains("pendingCare"),
  ))
  val state = mutable.asStateFlow()
  private var poll: Job? = null
  /**
   * Polling, push callbacks and actions can all call refresh at once, so this lock runs one
   * refresh at a time.
   */
  private val refreshMutex = Mutex()

  init {
    // A leftover "plantDraft" that already has a server id is moved to its "plantEdit:<id>" key. A
    // missing draft makes JSONObject("") throw, which runCatching turns into null.
    runCatching { JSONObject(api.prefs.getString("plantDraft", null) ?: "") }.getOrNull()?.takeIf { it.optString("id").isNotBlank() }?.let {
      persistPlantDraft(it, "plantDraft")
    }
  }

  fun foreground(active: Boolean) {
    // Cancels the old loop and connection first, so repeated calls never stack loops or
    // connections.
    poll?.cancel(); api.disconnect()
    if (!active || api.token.isBlank()) return
    api.connect({ viewModelScope.launch { refresh() } }) { mutable.update { it.copy(online = false) } }
    poll = viewModelScope.launch { while (isActive) { refresh(); delay(10_000) } }
  }

  private fun action(block: suspend () -> Unit) {
    // A call made while another action has loading set is dropped without any message.
    if (mutable.value.loading) return
    viewModelScope.launch {
      mutable.update { it.copy(loading = true, error = null, message = null) }
      try {
        block()
      } catch (e: Exception) {
        // Cancellation is rethrown so it still propagates. Any other exception becomes the error
        // text, and finally always clears loading.
        if (e is CancellationException) throw e
        mutable.update { s -> s.copy(error = e.message ?: "Couldn't connect. Your work is still here.") }
      } finally {
        mutable.update { it.copy(loading = false) }
      }
    }
  }

  suspend fun refresh() {
    refreshMutex.withLock {
      if (api.token.isBlank()) return
      try {
        // The payload is parsed before it is cached, so a payload that fails to parse never
        // overwrites the saved cache.
        val payload = api.request("/api/plantsync/state") as JSONObject
        val fresh = parseSnapshot(payload)
        api.prefs.edit().putString("cache", payload.toString()).apply()
        val file = api.request("/api/files/token", JSONObject()) as JSONObject
        val token = file.optString("token")
        val freshRefresh = java.time.Instant.now().toString()
        mutable.update { current ->
          // Selected plants that vanished or got cared for elsewhere are dropped from the selection.
          val conflicts = if (current.pending) emptySet() else current.selection.filter { id ->
            val old = current.snapshot.plants.find { it.id == id }
            val new = fresh.plants.find { it.id == id }
            new == null || (old != null && old.lastCare != new.lastCare)
          }.toSet()
          current.copy(snapshot = fresh, online = true, fileToken = token, refreshed = freshRefresh,
            message = if (conflicts.isEmpty()) current.message else "Another care update changed ${conflicts.size} selected plants. Review them before recording.",
            selection = current.selection - conflicts)
        }
        persistSelection()
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Keep the last known useful data and mark it offline.
        mutable.update { it.copy(online = false) }
      }
    }
  }
  /**
   * refresh swallows its own errors, so the online flag is checked afterwards and error() reports
   * the failure through action.
   */
  fun refreshNow() = action { refresh(); if (!mutable.value.online) error("Couldn't refresh. Showing the last saved list.") }

  fun auth(email: String, password: String, name: String?, base: String, setupCode: String = "") = action {
    // The snapshot is emptied before the first refresh, and foreground(true) then starts the
    // connection and polling loop.
    api.auth(email, password, name, base, setupCode); mutable.update { it.copy(signedIn = true, snapshot = Snapshot()) }; refresh(); foreground(true)
  }
  /**
   * Polling stops before api.logout runs, and the whole state returns to defaults.
   */
  fun logout() { foreground(false); api.logout(); mutable.value = ScreenState() }
  fun household(name: String, timezone: String) = action {
    api.request("/api/plantsync/household", JSONObject().put("name", name).put("timezone", timezone)); refresh(); foreground(true)
  }
  fun join(token: String) = action { api.request("/api/plantsync/join", JSONObject().put("token", token)); refresh(); foreground(true) }
  fun invite() = action { val response = api.request("/api/plantsync/invite", JSONObject()) as JSONObject
    mutable.update { it.copy(invite = response.getString("token")) } }

  /**
   * onSaved gets the new room id only after refresh, so the snapshot already lists that room.
   */
  fun room(name: String, onSaved: (String) -> Unit = {}) = action { val response = api.request("/api/plantsync/room", JSONObject().put("name", name)) as JSONObject; refresh(); onSaved(response.getString("id")) }
  fun renameRoom(room: Room, name: String, done: () -> Unit) = action { api.request("/api/plantsync/room", JSONObject().put("id", room.id).put("name", name).put("previousName", room.name)); refresh(); done() }
  fun moveRoom(id: String, direction: String) = action { api.request("/api/plantsync/room", JSONObject().put("id", id).put("move", direction)); refresh() }
  fun archivePlant(p: Plant, archived: Boolean, done: () -> Unit = {}) = action {
    // The plant's version is sent with the request. Archive and restore both discard any stored
    // edit draft for that plant.
    api.request("/api/plantsync/plant", JSONObject().put("id", p.id).put("version", p.version).put("action", if (archived) "archive" else "restore"))
    api.prefs.edit().remove("plantEdit:${p.id}").apply(); refresh(); done()
  }

  fun select(id: String) {
    // The selection is frozen while a care save is pending, so the stored batch and the selection
    // stay consistent.
    if (mutable.value.pending) return
    mutable.update { it.copy(selection = if (id in it.selection) it.selection - id else it.selection + id) }
    persistSelection()
  }
  fun selectRoom(ids: List<String>) {
    if (mutable.value.pending) return
    mutable.update { it.copy(selection = it.selection + ids) }; persistSelection()
  }
  private fun persistSelection() { api.prefs.edit().putStringSet("selection", mutable.value.selection).apply() }
  fun clearSelection() { if (!mutable.value.pending) { mutable.update { it.copy(selection = emptySet()) }; persistSelection() } }
  fun care(ids: List<String>, kind: String = "water", delay: Int = 1, at: java.time.Instant = java.time.Instant.now()) = action {
    if (mutable.value.pending) error("Retry or resolve the pending save first")
    // The operation id is generated once and kept in the stored body, so a retry resends the same
    // id. It also becomes lastBatch after success.
    val body = JSONObject().put("plants", JSONArray(ids)).put("kind", kind).put("delay", delay).put("performedAt", at.toString()).put("operation", java.util.UUID.randomUUID().toString())
    // When savePendingCare reports failure, nothing is sent and pending stays false.
    if (!withContext(Dispatchers.IO) { savePendingCare(body) }) error("Could not preserve this care action on your phone")
    mutable.update { it.copy(pending = true) }
    sendCare(body)
  }
  private suspend fun sendCare(body: JSONObject) {
    try {
      api.request("/api/plantsync/care", body)
    } catch (error: ApiException) {
      // These statuses discard the stored body and clear pending. Other failures, including
      // network errors, keep it for retryCare. The error is always rethrown so action shows it.
      if (error.status in listOf(400, 403, 404)) {
        withContext(Dispatchers.IO) { api.prefs.edit().remove("pendingCare").commit() }
        mutable.update { it.copy(pending = false) }
      }
      throw error
    }
    withContext(Dispatchers.IO) { api.prefs.edit().remove("pendingCare").commit() }
    // Plants ["a","b"] become {"a","b"}, and only those ids leave the selection.
    val recorded = body.getJSONArray("plants").let { ids -> (0 until ids.length()).map(ids::getString).toSet() }
    mutable.update { it.copy(pending = false, selection = it.selection - recorded, message = null, lastBatch = body.getString("operation")) }
    persistSelection(); refresh()
  }
  /**
   * With no stored body this returns and does nothing. Otherwise it resends the same body and
   * operation id.
   */
  fun retryCare() = action { val body = JSONObject(api.prefs.getString("pendingCare", null) ?: return@action); sendCare(body) }
  fun undo(batch: String) = action {
    api.request("/api/plantsync/undo", JSONObject().put("batch", batch))
    // lastBatch is cleared so the same batch cannot be undone twice from this state.
    mutable.update { it.copy(lastBatch = null, message = "Care undone") }
    refresh()
  }
  fun preference(id: String, enabled: Boolean) = action { api.request("/api/plantsync/preference", JSONObject().put("user", id).put("enabled", enabled)); refresh() }
  /**
   * Each call gets a new operation id, and the server's reply text becomes the notice.
   */
  fun handoff(id: String) = action { val response = api.request("/api/plantsync/handoff", JSONObject().put("user", id).put("operation", java.util.UUID.randomUUID().toString())) as JSONObject
    mutable.update { it.copy(message = response.getString("message")) }; refresh() }
  fun removeMember(member: Member) = action { api.request("/api/plantsync/remove", JSONObject().put("id", member.id)); refresh() }
  /**
   * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
   * context rather than from an activity.
   */
  fun openAiSetup() = getApplication<Application>().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${api.server}/api/plantsync/ai/setup")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

  private suspend fun uploadPlantPhoto(id: String, photo: Uri, version: Int): JSONObject {
    val bytes = withContext(Dispatchers.IO) {
      val source = android.graphics.ImageDecoder.createSource(getApplication<Application>().contentResolver, photo)
        val bitmap = android.graphics.ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
          val scale = (1600.0 / maxOf(info.size.width, info.size.height)).coerceAtMost(1.0)
          decoder.setTargetSize((info.size.width * scale).toInt().coerceAtLeast(1), (info.size.height * scale).toInt().coerceAtLeast(1))
        }
      try {
        ByteArrayOutputStream().use { stream ->
          check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) { "Couldn't prepare this photo. Choose another image." }
          stream.toByteArray()
        }
      } finally {
        // The bitmap is recycled even when compression fails.
        bitmap.recycle()
      }
    }
    val response = api.upload(id, bytes, version) as JSONObject
    return response.getJSONObject("plant")
  }

  fun persistPlantDraft(body: JSONObject, key: String) {
    // "plantDraft" with an id is re-keyed to "plantEdit:<id>", and the old key is removed in the
    // same synchronous commit. Any other key is stored as given.
    val draftKey = if (key == "plantDraft" && body.optString("id").isNotBlank()) "plantEdit:${body.optString("id")}" else key
    val edit = api.prefs.edit().putString(draftKey, body.toString())
    if (draftKey != key) edit.remove(key)
    edit.commit()
  }

  /**
   * Makes sure the plant exists on the server, that versions agree and that the photo is uploaded.
   * After each step the draft is saved, so a failure resumes from the last finished step. progress
   * receives a copy of the draft.
   */
  private suspend fun preparePlant(body: JSONObject, key: String, progress: (JSONObject) -> Unit): JSONObject {
    val persistDraft = { draft: JSONObject, draftKey: String ->
      persistPlantDraft(draft, draftKey)
      progress(JSONObject(draft.toString()))
    }
    if (body.optString("id").isBlank()) {
      if (body.optString("_setupId").isBlank())
        // The setup id is 15 hex characters from a dashless UUID. It is stored in the draft, so a
        // retry reuses it instead of creating a second draft.
        body.put("_setupId", java.util.UUID.randomUUID().toString().replace("-", "").take(15))
      persistDraft(body, key)
      val created = api.request("/api/plantsync/draft", JSONObject().put("id", body.getString("_setupId")).put("room", body.optString("room"))) as JSONObject
      body.put("id", created.getString("id")).put("version", created.getJSONObject("data").getInt("version"))
      persistDraft(body, key)
    }
    val server = api.request("/api/collections/plants/records/${body.getString("id")}") as JSONObject
    val serverData = server.getJSONObject("data")
    // A version mismatch is accepted only when every listed field equals the server's value. The
    // local draft then takes the server version; otherwise check throws and the draft stays saved.
    if (serverData.getInt("version") != body.optInt("version")) {
      val shared = listOf("name", "room", "species", "location", "tips", "pot", "light", "drainage", "ml", "interval")
      check(shared.all { key -> serverData.optString(key) == body.optString(key) }) { "This plant changed since editing began. Your draft is kept; reopen the plant to compare the latest details." }
      body.put("version", serverData.getInt("version"))
      persistDraft(body, key)
    }
    val photo = body.optString("_photo")
    // With no photo, or one already uploaded, the server record is returned without uploading.
    if (photo.isBlank() || photo == body.optString("_uploadedPhoto")) return server
    return uploadPlantPhoto(body.getString("id"), Uri.parse(photo), body.getInt("version")).also {
      // Recording _uploadedPhoto means a later retry skips the upload.
      body.put("version", it.getJSONObject("data").getInt("version")).put("_uploadedPhoto", photo)
      persistDraft(body, key)
    }
  }

  fun savePlant(body: JSONObject, key: String, progress: (JSONObject) -> Unit, onSaved: () -> Unit) = action {
    persistPlantDraft(body, key)
    preparePlant(body, key, progress)
    api.request("/api/plantsync/plant", body)
    // Both the given key and the plant's edit key are removed, but only after the final request
    // succeeds. Any earlier failure leaves the drafts in place.
    api.prefs.edit().remove(key).remove("plantEdit:${body.getString("id")}").apply()
    refresh(); onSaved()
  }

  fun identifyPlant(body: JSONObject, key: String, progress: (JSONObject) -> Unit) = action {
    persistPlantDraft(body, key)
    val prepared = preparePlant(body, key, progress)
    val target = body.optString("_target", "all")
    // For targets "all" and "identity", the prepared record must already have a photo.
    check(target !in listOf("all", "identity") || prepared.optString("photo").isNotBlank()) { "Choose or take a photo first." }
    api.request("/api/plantsync/ai/${body.getString("id")}", JSONObject().put("context", body).put("target", target))
    // The step marker is saved after the request, so a reopened draft shows it as waiting.
    body.put("_step", "waiting"); persistPlantDraft(body, key); progress(body)
    refresh()
  }
  fun ai(id: String) = action { api.request("/api/plantsync/ai/$id", JSONObject()); refresh() }
  /**
   * Clears only the notice. clearMessage clears both the error and the notice.
   */
  fun clearNotice() = mutable.update { it.copy(message = null) }
  fun clearMessage() = mutable.update { it.copy(error = null, message = null) }
  /**
   * The polling job is cancelled with viewModelScope, so only the push connection needs closing
   * here.
   */
  override fun onCleared() = api.disconnect()
}
