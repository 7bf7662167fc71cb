// A stand-in for the household's PlantSync sync server and update server, which can't be had here.
// It answers every route the app calls, doing the real work on data it keeps in memory while it runs.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An error answer: {"status", "message"} with that HTTP status. */
private class Fail(val status: Int, message: String) : Exception(message)

class SyncServer(private val setupCode: String, private val apk: File? = null, private val apkCode: Long = 0, private val apkName: String = "") {
    private class User(val id: String, val email: String, val password: String, val name: String, var household: String? = null)
    private class Room(val id: String, var name: String)
    private class Home(val id: String, val name: String, val timezone: String, val owner: String) {
        val rooms = mutableListOf<Room>()
        val reminders = linkedMapOf<String, Boolean>()
    }
    private class Invite(val id: String, val token: String, val household: String, val expires: Instant)
    private class PlantRec(val id: String, val household: String, val creator: String, var state: String, val data: JSONObject) {
        var photo = ""
        var bytes = ByteArray(0)
    }
    private class CareRec(val id: String, val household: String, val data: JSONObject)
    private class Job(val context: JSONObject, val target: String) {
        var status = "processing"
        var error = ""
    }
    private class Listener(val user: String) { val queue = LinkedBlockingQueue<Boolean>() }

    // One lock guards all of the data below; the live streams wait outside it.
    private val lock = Any()
    private val random = SecureRandom()
    private val users = linkedMapOf<String, User>()
    private val sessions = hashMapOf<String, String>()
    private val fileTokens = hashMapOf<String, String>()
    private val homes = hashMapOf<String, Home>()
    private val invites = linkedMapOf<String, Invite>()
    private val plants = linkedMapOf<String, PlantRec>()
    private val care = mutableListOf<CareRec>()
    private val undo = hashMapOf<String, List<Pair<String, JSONObject>>>()
    private val done = hashMapOf<String, JSONObject>()
    private val jobs = hashMapOf<String, Job>()
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var timer: ScheduledExecutorService? = null
    @Volatile private var running = false

    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // Each live stream holds a thread for as long as it is open.
        pool = Executors.newCachedThreadPool().also { server.executor = it }
        timer = Executors.newSingleThreadScheduledExecutor()
        server.createContext("/") { handle(it) }
        running = true
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        running = false
        listeners.forEach { it.queue.offer(false) }
        http?.stop(0)
        pool?.shutdownNow()
        timer?.shutdownNow()
    }

    private fun handle(x: HttpExchange) {
        try {
            val path = x.requestURI.path
            when {
                path == "/api/realtime" -> stream(x)
                path == "/api/plantsync/ai/setup" -> send(x, 200, SETUP_PAGE.toByteArray(), "text/html; charset=utf-8")
                path == "/android/latest.json" -> send(x, 200, latest().toString().toByteArray(), "application/json")
                path.startsWith("/android/") -> download(x, path)
                path.startsWith("/api/files/plants/") -> send(x, 200, synchronized(lock) { photoFile(x, path) }, "image/jpeg")
                else -> {
                    val body = x.requestBody.readBytes()
                    val auth = x.requestHeaders.getFirst("Authorization").orEmpty()
                    val answer = synchronized(lock) { route(x.requestMethod, path, query(x), auth, body).toString() }
                    send(x, 200, answer.toByteArray(), "application/json")
                }
            }
        } catch (e: Fail) {
            fail(x, e.status, e.message.orEmpty())
        } catch (e: JSONException) {
            fail(x, 400, "The request was not understood.")
        } catch (e: Exception) {
            fail(x, 500, e.message ?: "Something went wrong on the server.")
        } finally {
            x.close()
        }
    }

    private fun send(x: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun fail(x: HttpExchange, status: Int, message: String) {
        runCatching { send(x, status, JSONObject().put("status", status).put("message", message).toString().toByteArray(), "application/json") }
    }

    private fun query(x: HttpExchange): Map<String, String> = x.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun newId(length: Int = 15) = String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })

    private fun userOf(token: String) = sessions[token]?.let { users[it] } ?: throw Fail(401, "Sign in again to continue.")

    private fun route(method: String, path: String, query: Map<String, String>, token: String, body: ByteArray): JSONObject {
        val input by lazy { if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8)) }
        if (method == "POST" && path == "/api/collections/users/records") return signUp(input)
        if (method == "POST" && path == "/api/collections/users/auth-with-password") return signIn(input)
        val me = userOf(token)
        if (method == "GET" && path == "/api/plantsync/state") return state(me)
        if (method == "POST" && path == "/api/files/token") return JSONObject().put("token", newId(32).also { fileTokens[it] = me.id })
        if (method == "POST" && path == "/api/plantsync/household") return createHome(me, input)
        if (method == "POST" && path == "/api/plantsync/join") return join(me, input)
        val home = homes[me.household ?: ""] ?: throw Fail(403, "Join a household first.")
        if (method == "GET" && path.startsWith("/api/collections/plants/records/")) return record(plantIn(home, path.substringAfterLast('/')))
        if (method != "POST") throw Fail(404, "Not found.")
        val answer = when {
            path == "/api/plantsync/invite" -> invite(home)
            path == "/api/plantsync/remove" -> remove(me, home, input)
            path == "/api/plantsync/room" -> room(home, input)
            path == "/api/plantsync/draft" -> draft(me, home, input)
            path == "/api/plantsync/plant" -> savePlant(home, input)
            path.startsWith("/api/plantsync/photo/") -> photo(home, path.substringAfterLast('/'), query["version"], body)
            path == "/api/plantsync/care" -> care(me, home, input)
            path == "/api/plantsync/undo" -> undo(home, input)
            path == "/api/plantsync/preference" -> preference(home, input)
            path == "/api/plantsync/handoff" -> handoff(me, home, input)
            path.startsWith("/api/plantsync/ai/") -> ai(home, path.substringAfterLast('/'), input)
            else -> throw Fail(404, "Not found.")
        }
        changed(home.id)
        return answer
    }

    // Accounts

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("collectionId", "users").put("name", u.name).put("email", u.email)

    private fun signUp(b: JSONObject): JSONObject {
        if (b.optString("setupCode") != setupCode) throw Fail(403, "This household setup code is not right. Ask the person hosting PlantSync.")
        val email = b.optString("email").trim().lowercase()
        val password = b.optString("password")
        if ("@" !in email) throw Fail(400, "Enter a valid email address.")
        if (password.length < 8) throw Fail(400, "Use a password of at least 8 characters.")
        if (password != b.optString("passwordConfirm")) throw Fail(400, "The passwords don't match.")
        if (b.optString("name").isBlank()) throw Fail(400, "Enter your name.")
        if (users.values.any { it.email == email }) throw Fail(400, "This email is already in use.")
        val user = User(newId(), email, password, b.optString("name").trim())
        users[user.id] = user
        return userJson(user)
    }

    private fun signIn(b: JSONObject): JSONObject {
        val email = b.optString("identity").trim().lowercase()
        val user = users.values.firstOrNull { it.email == email && it.password == b.optString("password") } ?: throw Fail(400, "Failed to authenticate.")
        val token = newId(40)
        sessions[token] = user.id
        return JSONObject().put("token", token).put("record", userJson(user))
    }

    // Households and people

    private fun homeJson(h: Home) = JSONObject().put("id", h.id).put("name", h.name).put("timezone", h.timezone).put("hour", 9)

    private fun createHome(me: User, b: JSONObject): JSONObject {
        if (me.household != null) throw Fail(400, "You already belong to a household.")
        val name = b.optString("name").trim()
        if (name.isBlank()) throw Fail(400, "Give the household a name.")
        val zone = b.optString("timezone")
        if (runCatching { ZoneId.of(zone) }.isFailure) throw Fail(400, "Unknown time zone.")
        val home = Home(newId(), name, zone, me.id)
        homes[home.id] = home
        home.reminders[me.id] = true
        me.household = home.id
        changed(home.id)
        return homeJson(home)
    }

    private fun invite(home: Home): JSONObject {
        val invite = Invite(newId(), newId(16), home.id, Instant.now().plus(Duration.ofHours(48)))
        invites[invite.token] = invite
        return JSONObject().put("token", invite.token)
    }

    private fun join(me: User, b: JSONObject): JSONObject {
        val invite = invites[b.optString("token").trim()]?.takeIf { it.expires > Instant.now() }
            ?: throw Fail(404, "This invitation is no longer valid. Ask for a new one.")
        if (me.household != null) throw Fail(400, "You already belong to a household.")
        val home = homes.getValue(invite.household)
        invites.remove(invite.token)
        me.household = home.id
        home.reminders[me.id] = true
        changed(home.id)
        return homeJson(home)
    }

    private fun members(me: User, home: Home): JSONArray {
        val people = users.values.filter { it.household == home.id }.sortedBy { it.id != home.owner }.map {
            JSONObject().put("id", it.id).put("name", it.name).put("kind", "member").put("roleLabel", if (it.id == home.owner) "Owner" else "Member")
                .put("removable", me.id == home.owner && it.id != me.id)
        }
        val zone = ZoneId.of(home.timezone)
        val open = invites.values.filter { it.household == home.id && it.expires > Instant.now() }.map {
            JSONObject().put("id", it.id).put("name", "Invitation ${it.token.take(4)}…").put("kind", "invite")
                .put("roleLabel", "Invitation · expires ${DATE.format(it.expires.atZone(zone))}").put("removable", true)
        }
        return JSONArray(people + open)
    }

    private fun remove(me: User, home: Home, b: JSONObject): JSONObject {
        val id = b.optString("id")
        invites.values.firstOrNull { it.id == id && it.household == home.id }?.let { invites.remove(it.token); return JSONObject() }
        val user = users[id]?.takeIf { it.household == home.id } ?: throw Fail(404, "This person is not in the household.")
        if (me.id != home.owner) throw Fail(403, "Only the household's owner can remove people.")
        if (user.id == me.id) throw Fail(400, "You can't remove yourself.")
        user.household = null
        home.reminders.remove(user.id)
        changed(null, user.id)
        return JSONObject()
    }

    private fun preference(home: Home, b: JSONObject): JSONObject {
        val user = users[b.optString("user")]?.takeIf { it.household == home.id } ?: throw Fail(404, "This person is not in the household.")
        home.reminders[user.id] = b.optBoolean("enabled")
        return JSONObject()
    }

    private fun handoff(me: User, home: Home, b: JSONObject): JSONObject {
        val operation = b.optString("operation")
        done[operation]?.let { return it }
        val user = users[b.optString("user")]?.takeIf { it.household == home.id } ?: throw Fail(404, "This person is not in the household.")
        if (user.id == me.id) throw Fail(400, "Choose someone else to take over.")
        return JSONObject().put("message", "Asked ${user.name} to take over today’s care").also { done[operation] = it }
    }

    // Rooms

    private fun roomName(b: JSONObject): String {
        val name = b.optString("name").trim()
        if (name.isBlank()) throw Fail(400, "Enter a room name.")
        if (name.length > 80) throw Fail(400, "Use 80 characters or fewer.")
        return name
    }

    private fun room(home: Home, b: JSONObject): JSONObject {
        if (b.optString("id").isEmpty()) return Room(newId(), roomName(b)).also { home.rooms += it }.let { JSONObject().put("id", it.id) }
        val room = home.rooms.firstOrNull { it.id == b.optString("id") } ?: throw Fail(404, "This room no longer exists.")
        val move = b.optString("move")
        if (move.isNotEmpty()) {
            val from = home.rooms.indexOf(room)
            val to = when (move) { "earlier" -> from - 1; "later" -> from + 1; else -> throw Fail(400, "Move a room earlier or later.") }
            if (to in home.rooms.indices) Collections.swap(home.rooms, from, to)
        } else {
            if (b.optString("previousName") != room.name) throw Fail(409, "This room was renamed on another phone. Reload and try again.")
            val name = roomName(b)
            room.name = name
        }
        return JSONObject().put("id", room.id)
    }

    // Plants

    private fun record(p: PlantRec) = JSONObject().put("id", p.id).put("collectionId", "plants").put("collectionName", "plants").put("photo", p.photo).put("data", p.data)

    private fun plantIn(home: Home, id: String) = plants[id]?.takeIf { it.household == home.id } ?: throw Fail(404, "This plant no longer exists.")

    private fun bump(data: JSONObject) { data.put("version", data.getInt("version") + 1) }

    private fun checkVersion(p: PlantRec, version: Int?) {
        if (version != p.data.getInt("version")) throw Fail(409, "This plant changed on another phone. Reload and try again.")
    }

    private fun draft(me: User, home: Home, b: JSONObject): JSONObject {
        val id = b.optString("id")
        if (!Regex("[a-z0-9]{15}").matches(id)) throw Fail(400, "Invalid plant id.")
        plants[id]?.let { return record(plantIn(home, id)) }
        val data = JSONObject()
        TEXT.forEach { data.put(it, "") }
        data.put("room", b.optString("room")).put("ml", 0).put("interval", 7).put("version", 1).put("due", "").put("deferredUntil", "")
            .put("checkFirst", true).put("lastCare", "").put("lastBy", "").put("origin", "manual").put("aiFields", JSONObject())
            .put("uncertainFields", JSONArray()).put("confidence", "").put("aiReasons", JSONObject())
        val plant = PlantRec(id, home.id, me.id, "draft", data)
        plants[id] = plant
        return record(plant)
    }

    private fun savePlant(home: Home, b: JSONObject): JSONObject {
        val p = plantIn(home, b.optString("id"))
        checkVersion(p, b.optInt("version", -1))
        when (b.optString("action")) {
            "archive" -> p.state = "archived"
            "restore" -> p.state = "active"
            "" -> {
                if (b.optString("name").isBlank()) throw Fail(400, "Give the plant a name.")
                if (b.optString("room").isBlank()) throw Fail(400, "Choose a room.")
                val interval = b.optInt("interval", 7)
                if (interval < 1) throw Fail(400, "Use a check interval of at least 1 day.")
                val before = p.data.getInt("interval")
                TEXT.forEach { p.data.put(it, b.optString(it).trim()) }
                p.data.put("ml", b.optInt("ml", 0).coerceAtLeast(0)).put("interval", interval)
                // A suggestion the user changed is the user's own value now.
                val ai = p.data.getJSONObject("aiFields")
                ai.keys().asSequence().toList().filter { ai.optString(it) != p.data.optString(it) }.forEach { field ->
                    ai.remove(field)
                    p.data.getJSONObject("aiReasons").remove(field)
                    p.data.put("uncertainFields", JSONArray(strings(p.data.getJSONArray("uncertainFields")) - field))
                }
                reschedule(p, before)
                if (p.state == "draft") {
                    p.state = "active"
                    p.data.put("due", Instant.now().toString())
                }
            }
            else -> throw Fail(400, "Unknown plant action.")
        }
        bump(p.data)
        return record(p)
    }

    /** A plant watered at this time is next checked after its interval. */
    private fun nextCheck(p: PlantRec, watered: Instant) = watered.plus(Duration.ofDays(p.data.optInt("interval", 7).toLong())).toString()

    /** A watered plant whose interval changed is next checked at its last watering plus the new interval. */
    private fun reschedule(p: PlantRec, before: Int) {
        val last = p.data.optString("lastCare")
        if (p.data.getInt("interval") != before && last.isNotBlank()) p.data.put("due", nextCheck(p, Instant.parse(last)))
    }

    private fun photo(home: Home, id: String, version: String?, body: ByteArray): JSONObject {
        val p = plantIn(home, id)
        checkVersion(p, version?.toIntOrNull())
        if (body.isEmpty()) throw Fail(400, "The photo is empty.")
        p.photo = "photo_${newId(10)}.jpg"
        p.bytes = body
        bump(p.data)
        return JSONObject().put("plant", record(p))
    }

    private fun photoFile(x: HttpExchange, path: String): ByteArray {
        val user = fileTokens[query(x)["token"].orEmpty()]?.let { users[it] } ?: throw Fail(403, "This photo link has expired.")
        val (id, file) = path.removePrefix("/api/files/plants/").split("/") + listOf("", "")
        val p = plants[id]?.takeIf { it.household == user.household && it.photo.isNotEmpty() && it.photo == file } ?: throw Fail(404, "Not found.")
        return p.bytes
    }

    // Care

    private fun care(me: User, home: Home, b: JSONObject): JSONObject {
        val operation = b.optString("operation")
        if (operation.isBlank()) throw Fail(400, "Missing operation.")
        done[operation]?.let { return it }
        val kind = b.optString("kind")
        if (kind !in listOf("water", "moist", "later")) throw Fail(400, "Unknown kind of care.")
        val at = runCatching { Instant.parse(b.optString("performedAt")) }.getOrNull() ?: throw Fail(400, "Invalid care time.")
        val delay = Duration.ofDays(b.optInt("delay", 1).toLong())
        val ids = strings(b.optJSONArray("plants") ?: JSONArray()).distinct()
        if (ids.isEmpty()) throw Fail(400, "Choose at least one plant.")
        val chosen = ids.map { id -> plantIn(home, id).also { if (it.state != "active") throw Fail(404, "${it.data.optString("name")} is no longer in the care list.") } }
        undo[operation] = chosen.map { p -> p.id to JSONObject().also { prior -> CARE_FIELDS.forEach { prior.put(it, p.data.optString(it)) } } }
        for (p in chosen) {
            when (kind) {
                "water" -> p.data.put("lastCare", at.toString()).put("lastBy", me.name).put("deferredUntil", "")
                    .put("due", nextCheck(p, at))
                "moist" -> p.data.put("due", at.plus(delay).toString())
                else -> p.data.put("deferredUntil", at.plus(delay).toString())
            }
            care += CareRec(newId(), home.id, JSONObject().put("plant", p.id).put("kind", kind).put("name", p.data.optString("name"))
                .put("performedAt", at.toString()).put("batch", operation).put("user", me.id).put("undone", false))
        }
        return JSONObject().also { done[operation] = it }
    }

    private fun undo(home: Home, b: JSONObject): JSONObject {
        val batch = b.optString("batch")
        val entries = care.filter { it.household == home.id && it.data.optString("batch") == batch }
        if (entries.isEmpty()) throw Fail(404, "There is nothing to undo.")
        undo.remove(batch)?.forEach { (id, prior) -> plants[id]?.let { p -> CARE_FIELDS.forEach { p.data.put(it, prior.optString(it)) } } }
        entries.forEach { it.data.put("undone", true) }
        return JSONObject()
    }

    // The snapshot the app reads

    private fun state(me: User): JSONObject {
        val o = JSONObject().put("user", me.id).put("aiAvailable", true)
        val home = homes[me.household ?: ""] ?: return o
        val own = plants.values.filter { it.household == home.id }
        fun list(state: String, keep: (PlantRec) -> Boolean = { true }) = JSONArray(own.filter { it.state == state && keep(it) }.map(::record))
        return o.put("household", homeJson(home))
            .put("rooms", JSONArray(home.rooms.map { JSONObject().put("id", it.id).put("data", JSONObject().put("name", it.name)) }))
            .put("plants", list("active"))
            .put("drafts", list("draft") { it.creator == me.id })
            .put("archived", list("archived"))
            .put("members", members(me, home))
            .put("preferences", JSONArray(home.reminders.map { (user, on) -> JSONObject().put("data", JSONObject().put("user", user).put("enabled", on)) }))
            .put("care", JSONArray(care.filter { it.household == home.id }.sortedByDescending { Instant.parse(it.data.getString("performedAt")) }.take(50)
                .map { JSONObject().put("id", it.id).put("data", it.data) }))
            .put("jobs", JSONArray(own.mapNotNull { p -> jobs[p.id]?.let { JSONObject().put("plant", p.id).put("status", it.status).put("error", it.error) } }))
    }

    // AI jobs: answered shortly after, by a plain stand-in working from the plant's own details

    private fun ai(home: Home, id: String, b: JSONObject): JSONObject {
        val p = plantIn(home, id)
        val job = if (b.length() == 0) jobs[id]?.also { it.status = "processing"; it.error = "" } ?: throw Fail(400, "There is nothing to run again yet.")
            else Job(b.optJSONObject("context") ?: JSONObject(), b.optString("target").ifBlank { "all" }).also { jobs[id] = it }
        timer!!.schedule(Runnable { synchronized(lock) { finish(p, job) } }, 400, TimeUnit.MILLISECONDS)
        return JSONObject().put("plant", id).put("status", job.status)
    }

    private fun finish(p: PlantRec, job: Job) {
        if (jobs[p.id] !== job || job.status != "processing" || plants[p.id] !== p) return
        val context = job.context
        val detail = { key: String -> context.optString(key).trim().ifBlank { p.data.optString(key) } }
        val before = p.data.getInt("interval")
        try {
            val (found, unsure) = suggest(detail, p.photo.isNotEmpty(), job.target)
            // The details the suggestion worked from are kept with it, as sent.
            TEXT.filter { context.has(it) }.forEach { p.data.put(it, context.optString(it).trim()) }
            listOf("ml", "interval").filter { context.has(it) }.forEach { p.data.put(it, context.optInt(it, p.data.getInt(it))) }
            val edited = context.optJSONObject("_edited")
            val uncertain = strings(p.data.getJSONArray("uncertainFields")).toMutableSet()
            for ((field, suggestion) in found) {
                // Typed values are kept.
                if (edited?.optBoolean(field) == true && context.optString(field).isNotBlank()) continue
                p.data.put(field, suggestion.first)
                p.data.getJSONObject("aiFields").put(field, suggestion.first.toString())
                p.data.getJSONObject("aiReasons").put(field, suggestion.second)
                if (field in unsure) uncertain += field else uncertain -= field
            }
            p.data.put("uncertainFields", JSONArray(uncertain.toList())).put("confidence", if ("species" in unsure) "low" else "medium")
            if (job.target == "all") p.data.put("origin", "photo")
            reschedule(p, before)
            bump(p.data)
            job.status = "done"
        } catch (e: Fail) {
            job.status = "failed"
            job.error = e.message.orEmpty()
        }
        changed(p.household)
    }

    private fun suggest(detail: (String) -> String, photo: Boolean, target: String): Pair<Map<String, Pair<Any, String>>, Set<String>> {
        val found = linkedMapOf<String, Pair<Any, String>>()
        val unsure = mutableSetOf<String>()
        val place = detail("location").lowercase()
        if (target == "all" || target == "watering") {
            val drainage = detail("drainage").lowercase()
            val size = Regex("""(\d+(?:[.,]\d+)?)\s*(mm|cm|inches|inch|in\b|")?""").find(detail("pot").lowercase())
            val cm = size?.let {
                val n = it.groupValues[1].replace(',', '.').toDouble()
                when (it.groupValues[2]) { "mm" -> n / 10; "", "cm" -> n; else -> n * 2.54 }
            }
            val closed = "no drainage" in drainage
            if (cm != null) {
                val full = (cm * cm * 1.2 / 10).toInt().coerceAtLeast(3) * 10
                val pot = "%.0f".format(Locale.ENGLISH, cm)
                found["ml"] = (if (closed) full / 2 else full) to ("Sized for the $pot cm pot: enough to moisten the root ball without flooding it." +
                    if (closed) " Halved, because water can't drain out of a pot without holes." else "")
                if (drainage.isBlank()) unsure += "ml"
            }
            if (cm != null || drainage.isNotBlank() || place.isNotBlank()) {
                var days = when { cm == null -> 7; cm < 12 -> 5; cm < 20 -> 7; else -> 10 }
                val why = mutableListOf(when { cm == null -> "the pot size is unknown, so this is a usual starting point"; cm < 12 -> "small pots dry out quickly"
                    cm < 20 -> "a medium pot dries out in about a week"; else -> "a large pot holds moisture longer" })
                if (closed) { days += 3; why += "without drainage holes the soil stays wet longer" }
                if ("cover" in drainage) why += "a cover pot can hold back water, so empty it after watering"
                if ("south" in place) { days -= 1; why += "a south window dries the soil faster" }
                if ("north" in place) { days += 2; why += "a north window keeps the soil moist longer" }
                found["interval"] = days.coerceAtLeast(2) to "Check the soil every ${days.coerceAtLeast(2)} days: ${why.joinToString("; ")}."
                if (cm == null) unsure += "interval"
            }
        }
        if ((target == "all" || target == "light") && place.isNotBlank()) {
            val side = listOf("south", "west", "east", "north").firstOrNull { it in place }
            val metres = Regex("""(\d+(?:[.,]\d+)?)\s*(?:m\b|metre|meter)""").find(place)?.groupValues?.get(1)?.replace(',', '.')?.toDouble()
            val far = metres != null && metres > 2
            val light = when {
                far || side == "north" -> "Medium indirect light"
                side == "south" -> "Bright light with some direct sun"
                side == "west" -> "Bright light with afternoon sun"
                side == "east" -> "Bright light with gentle morning sun"
                else -> "Bright indirect light"
            }
            found["light"] = light to (if (side == null) "No window direction was given, so this is a common middle ground." else "It stands by a window facing $side" +
                (if (far) ", but more than 2 metres away, where the light is much weaker." else "."))
            if (side == null) unsure += "light"
        }
        if ((target == "all" || target == "identity") && photo) {
            found["species"] = detail("species") to "The photo can't be examined here, so the species is not confirmed. Check it against the plant."
            unsure += "species"
        }
        if (found.isEmpty()) throw Fail(400, when (target) {
            "watering" -> "Add the pot size, drainage or position first, so watering can be worked out."
            "light" -> "Add where the plant stands (window and distance) first."
            "identity" -> "Add a photo first, so the plant can be identified."
            else -> "There is nothing to work from yet. Add a photo, the pot size or where the plant stands."
        })
        return found to unsure
    }

    // Live events

    private fun changed(home: String?, vararg people: String) {
        listeners.forEach { l -> if (l.user in people || (home != null && users[l.user]?.household == home)) l.queue.offer(true) }
    }

    private fun stream(x: HttpExchange) {
        val listener = Listener(synchronized(lock) { userOf(x.requestHeaders.getFirst("Authorization").orEmpty()).id })
        x.responseHeaders.set("Content-Type", "text/event-stream")
        x.responseHeaders.set("Cache-Control", "no-cache")
        x.sendResponseHeaders(200, 0)
        listeners += listener
        try {
            val out = x.responseBody
            out.write(":ok\n\n".toByteArray())
            out.flush()
            while (running) {
                val change = listener.queue.poll(15, TimeUnit.SECONDS)
                if (!running) break
                // A comment now and then finds streams whose phone has gone.
                out.write((if (change == true) "event: change\ndata: {}\n\n" else ":\n\n").toByteArray())
                out.flush()
            }
        } catch (e: Exception) {
            // The phone went away or the server stops.
        } finally {
            listeners -= listener
        }
    }

    // Update server

    private fun latest(): JSONObject {
        val bytes = (apk ?: throw Fail(404, "No update is published.")).readBytes()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("packageName", "com.beltatro.plantsync").put("versionCode", apkCode).put("versionName", apkName)
            .put("bytes", bytes.size.toLong()).put("sha256", sha)
    }

    private fun download(x: HttpExchange, path: String) {
        val file = apk?.takeIf { path == "/android/plantsync-$apkCode.apk" } ?: throw Fail(404, "No such update.")
        x.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        x.sendResponseHeaders(200, file.length())
        x.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private companion object {
        const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
        val TEXT = listOf("name", "room", "species", "location", "tips", "pot", "light", "drainage")
        val CARE_FIELDS = listOf("due", "deferredUntil", "lastCare", "lastBy")
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ENGLISH)
        fun strings(a: JSONArray) = (0 until a.length()).map { a.optString(it) }
        const val SETUP_PAGE = """<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>PlantSync · AI setup</title></head><body style="font-family:sans-serif;margin:24px;max-width:40em">
<h1>AI setup</h1><p>This household server is a stand-in: the AI sign-in service can't be reached from here.</p>
<p>AI help still answers: it suggests watering and light from each plant's own details (pot, drainage and position).
It can't look at photos, so it leaves the species for you to confirm. Nothing needs to be set up.</p></body></html>"""
    }
}
