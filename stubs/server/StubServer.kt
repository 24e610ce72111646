/*
 * STAND-IN for the app's backend server, which can't be had here. It serves every endpoint of
 * shared/api.md over HTTPS (the JDK's own HttpsServer, bound to localhost), keeping its data in
 * memory and in a temp folder, seeded from the plain JSON in seed/. Image generation is a plain
 * stand-in renderer (Java2D draws a PNG from the prompt); models of types it cannot render are
 * listed as unavailable. Settings (system properties): stub.port (0 = any free port),
 * stub.keystore (PKCS12 with the localhost certificate the build makes), stub.jobMillis (how long
 * a job takes from queued to done). Run by itself: `main`, or in-process through [start].
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubServer private constructor(private val server: HttpsServer) {
    /** Base address of this server, e.g. https://localhost:8443. */
    val url get() = "https://localhost:${server.address.port}"

    /** Where uploads, outputs, backed-up files and release packages are kept. */
    val root: File = Files.createTempDirectory("stub-server").toFile()
    /** How long a job takes from queued to done. */
    var jobMillis = System.getProperty("stub.jobMillis", "3000").toLong()
    private var data = Data()

    private class Fail(val code: Int, msg: String, val extra: JSONObject = JSONObject()) : Exception(msg)

    private class Session(val user: JSONObject, val device: String)

    /** All state; [reset] starts over from the seed. */
    private inner class Data {
        val users = JSONArray(seed("users.json")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val catalog = JSONObject(seed("catalog.json")).also { c ->
            // The renderer makes images only: other types are offered as unavailable.
            for (p in c.getJSONArray("providers").objects()) {
                val models = p.getJSONArray("models").objects()
                models.forEach { m ->
                    val ok = m.getString("type") in setOf("image", "edit")
                    m.put("available", ok)
                    if (!ok) m.put("reason", "This server can't make ${m.getString("type")} yet")
                }
                p.put("available", models.any { it.getBoolean("available") })
            }
        }
        val templates = JSONArray(seed("templates.json")).objects()
        val releases = JSONObject(seed("releases.json")).also { r ->
            File(root, "releases").mkdirs()
            for (ch in r.keys()) {
                val rel = r.getJSONObject(ch)
                val f = File(root, "releases/" + rel.getString("file"))
                f.writeBytes(seedBytes(rel.getString("file")))
                rel.put("available", true).put("bytes", f.length()).put("sha256", sha256(f.readBytes()))
                    .put("url", "/media/releases/" + f.name)
            }
        }
        val sessions = HashMap<String, Session>()
        val devices = LinkedHashMap<String, JSONObject>()
        val jobs = ArrayList<JSONObject>()
        val runs = ArrayList<JSONObject>()
        val uploads = HashMap<String, JSONObject>()
        val items = ArrayList<JSONObject>()
        var seq = 0
        fun id(prefix: String) = prefix + (++seq)
    }

    @Synchronized
    fun reset() {
        data = Data()
        jobMillis = System.getProperty("stub.jobMillis", "3000").toLong()
    }

    /** The server's state as JSON arrays, for checking what the app did: users, devices, jobs, runs, items. */
    @Synchronized
    fun state(name: String): List<JSONObject> = when (name) {
        "users" -> data.users
        "devices" -> data.devices.values.toList()
        "jobs" -> data.jobs.onEach { tick(it) }
        "runs" -> data.runs
        "items" -> data.items
        else -> error(name)
    }.map { JSONObject(it.toString()) }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val (code, body, type) = synchronized(this) { route(ex) }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Triple<Int, ByteArray, String> {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        return try {
            if (method == "POST" && path == "/api/auth/login") return json(200, login(JSONObject(String(raw))))
            val s = data.sessions[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                ?: throw Fail(401, "Please sign in again")
            if (path.startsWith("/media/")) {
                val f = File(root, path.removePrefix("/media/")).canonicalFile
                if (!f.path.startsWith(root.canonicalPath) || !f.isFile) throw Fail(404, "Not found")
                val item = data.items.firstOrNull { it.getString("id") == f.name && f.parentFile.name == "backup" }
                return Triple(200, f.readBytes(), item?.getString("mime") ?: mimeOf(f.name))
            }
            val body = if (raw.isNotEmpty() && ex.requestHeaders.getFirst("Content-Type")?.contains("json") == true)
                JSONObject(String(raw)) else JSONObject()
            json(200, api(method, path, query, body, raw, s, ex))
        } catch (e: Fail) {
            json(e.code, e.extra.put("error", e.message))
        }
    }

    private fun json(code: Int, o: Any?) =
        Triple(code, o?.toString()?.toByteArray() ?: ByteArray(0), "application/json; charset=utf-8")

    private fun api(method: String, path: String, q: Map<String, String>, b: JSONObject, raw: ByteArray, s: Session, ex: HttpExchange): Any {
        val user = s.user
        val parts = path.removePrefix("/api/").split('/')
        fun myJob(id: String) = data.jobs.firstOrNull { it.getString("id") == id && it.getInt("user") == user.getInt("id") }
            ?.also { tick(it) } ?: throw Fail(404, "No such job")
        return when {
            method == "GET" && path == "/api/me" -> userJson(user)
            method == "POST" && path == "/api/auth/password" -> {
                if (b.optString("current") != user.getString("password")) throw Fail(403, "The current password is wrong")
                if (b.optString("new").length < 8) throw Fail(400, "The new password needs at least 8 characters")
                user.put("password", b.getString("new")).put("must_change_password", false)
                JSONObject().put("ok", true)
            }
            method == "POST" && path == "/api/auth/logout" -> {
                data.sessions.values.removeIf { it === s }
                JSONObject().put("ok", true)
            }
            path == "/api/devices/me" -> {
                val d = data.devices.getValue(s.device)
                if (method == "PUT") {
                    b.optJSONObject("report")?.let { d.put("report", it) }
                    b.optJSONObject("backup_scope")?.let { d.put("backup_scope", it) }
                }
                d
            }
            method == "GET" && path == "/api/catalog" -> data.catalog
            method == "GET" && path == "/api/templates" -> JSONObject().put("templates", JSONArray(data.templates))
            method == "POST" && path == "/api/upload" -> {
                val name = URLDecoder.decode(ex.requestHeaders.getFirst("x-filename") ?: "upload", "UTF-8")
                val f = File(root, "uploads/${data.id("u")}-${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}")
                f.parentFile.mkdirs()
                f.writeBytes(raw)
                JSONObject().put("url", "/media/uploads/" + f.name)
            }
            method == "POST" && path == "/api/jobs" -> newJob(user, b)
            method == "GET" && path == "/api/jobs" -> JSONArray(data.jobs.filter { it.getInt("user") == user.getInt("id") }
                .onEach { tick(it) }.reversed().take(q["limit"]?.toInt() ?: 50))
            parts[0] == "jobs" && parts.size == 2 && method == "GET" -> myJob(parts[1])
            parts[0] == "jobs" && parts.size == 2 && method == "DELETE" -> {
                data.jobs.remove(myJob(parts[1])); JSONObject().put("ok", true)
            }
            parts[0] == "jobs" && parts.getOrNull(2) == "cancel" -> myJob(parts[1]).also { j ->
                if (j.getString("status") !in setOf("queued", "running")) throw Fail(409, "This job has ended")
                j.put("status", "cancelled")
            }
            parts[0] == "jobs" && parts.getOrNull(2) == "retry" -> myJob(parts[1]).also { j ->
                if (j.getString("status") !in setOf("failed", "cancelled")) throw Fail(409, "Only ended jobs can be tried again")
                j.put("status", "queued").put("started", System.currentTimeMillis()).remove("error")
            }
            method == "GET" && path == "/api/app/latest" -> {
                val r = data.releases.optJSONObject(q["channel"] ?: "stable") ?: return JSONObject().put("available", false)
                JSONObject(r.toString()).put("update", r.getInt("version_code") > (q["version_code"]?.toInt() ?: 0))
            }
            parts[0] == "backup" -> backup(method, parts.drop(1), q, b, raw, user, s.device)
            else -> throw Fail(404, "No such endpoint: $method $path")
        }
    }

    // ---------------- generation ----------------

    private fun newJob(user: JSONObject, b: JSONObject): JSONObject {
        val model = data.catalog.getJSONArray("providers").objects().flatMap { it.getJSONArray("models").objects() }
            .firstOrNull { it.getString("id") == b.optString("model") } ?: throw Fail(400, "Unknown model")
        if (!model.getBoolean("available")) throw Fail(409, model.optString("reason"))
        val refs = b.optJSONArray("refs") ?: JSONArray()
        var prompt = b.optString("prompt")
        if (b.has("template")) {
            val t = data.templates.firstOrNull { it.getString("slug") == b.getString("template") }
                ?: throw Fail(400, "Unknown template")
            val min = t.optJSONObject("refs")?.optInt("min") ?: 0
            if (refs.length() < min) throw Fail(400, "This template needs $min reference photo(s)")
            prompt = render(t, b.optJSONObject("fields") ?: JSONObject()) + if (prompt.isNotBlank()) "\n\n$prompt" else ""
        }
        if (prompt.isBlank() && !model.optBoolean("promptOptional")) throw Fail(400, "Write a prompt first")
        val j = JSONObject().put("id", data.id("j")).put("user", user.getInt("id"))
            .put("model", model.getString("id")).put("model_name", model.getString("name")).put("type", model.getString("type"))
            .put("status", "queued").put("created", System.currentTimeMillis() / 1000).put("progress", 0)
            .put("params", JSONObject().put("prompt", prompt).put("negative_prompt", b.optString("negative_prompt"))
                .put("options", b.optJSONObject("options") ?: JSONObject()).put("refs", refs))
            .put("outputs", JSONArray()).put("queue_position", 1).put("started", System.currentTimeMillis())
        data.jobs += j
        return j
    }

    /** {{key}} becomes the field's value; blank values and selects outside their choices take the default. */
    private fun render(t: JSONObject, values: JSONObject): String {
        var out = t.optString("prompt")
        for (f in t.optJSONArray("fields")?.objects().orEmpty()) {
            val choices = f.optJSONArray("choices")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            val v = values.optString(f.getString("key")).takeIf { it.isNotBlank() && (f.optString("type") != "select" || choices?.contains(it) == true) }
            out = out.replace("{{${f.getString("key")}}}", v ?: f.optString("default", choices?.firstOrNull() ?: ""))
        }
        return out
    }

    /** Moves a job along its clock: queued for the first third, running, then done with its picture. */
    private fun tick(j: JSONObject) {
        if (j.getString("status") !in setOf("queued", "running")) return
        val t = System.currentTimeMillis() - j.getLong("started")
        when {
            t < jobMillis / 3 -> j.put("status", "queued").put("queue_position", 1)
            t < jobMillis -> j.put("status", "running").put("queue_position", 0).put("progress", t.toDouble() / jobMillis)
            else -> {
                val f = File(root, "outputs/${j.getString("id")}.png")
                f.parentFile.mkdirs()
                val params = j.getJSONObject("params")
                val ref = params.getJSONArray("refs").optString(0).removePrefix("/media/").ifEmpty { null }
                ImageIO.write(draw(params.getString("prompt"), ref?.let { File(root, it) }), "png", f)
                j.put("status", "done").put("progress", 1).put("queue_position", 0).put("outputs", JSONArray().put(
                    JSONObject().put("type", "image").put("url", "/media/outputs/" + f.name).put("width", 512).put("height", 512)))
            }
        }
    }

    /** The stand-in renderer: the reference photo (if any) under one coloured band per prompt word. */
    private fun draw(prompt: String, ref: File?): BufferedImage {
        val img = BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(prompt.hashCode() or 0x202020)
        g.fillRect(0, 0, 512, 512)
        runCatching { ImageIO.read(ref) }.getOrNull()?.let { g.drawImage(it, 0, 0, 512, 512, null) }
        val words = prompt.split(Regex("\\s+")).filter { it.isNotEmpty() }
        words.forEachIndexed { i, w ->
            g.color = Color(w.hashCode() and 0xFFFFFF or 0x40000000, true)
            g.fillOval(32 + (i * 97) % 380, 32 + (i * 53) % 380, 40 + w.length * 12, 40 + w.length * 12)
        }
        g.dispose()
        return img
    }

    // ---------------- backup ----------------

    private fun backup(method: String, p: List<String>, q: Map<String, String>, b: JSONObject, raw: ByteArray, user: JSONObject, device: String): Any {
        val uid = user.getInt("id")
        val mine = data.items.filter { it.getInt("user") == uid }
        fun upload(id: String) = data.uploads[id]?.takeIf { it.getInt("user") == uid } ?: throw Fail(404, "No such upload")
        return when {
            method == "POST" && p == listOf("runs") -> {
                val r = JSONObject().put("id", data.id("r")).put("user", uid).put("device", device)
                data.runs += r
                JSONObject().put("run_id", r.getString("id").removePrefix("r").toLong())
            }
            method == "PATCH" && p.size == 2 && p[0] == "runs" -> {
                val r = data.runs.firstOrNull { it.getString("id") == "r" + p[1] && it.getInt("user") == uid } ?: throw Fail(404, "No such run")
                b.keys().forEach { r.put(it, b.get(it)) }
                JSONObject().put("ok", true)
            }
            method == "POST" && p == listOf("check") -> {
                val have = mine.map { it.getString("sha256") }.toSet()
                JSONObject().put("have", JSONArray((0 until b.getJSONArray("sha256").length())
                    .map { b.getJSONArray("sha256").getString(it) }.filter { it in have }))
            }
            method == "POST" && p == listOf("uploads") -> {
                if ("backup.use" !in user.getJSONArray("perms").let { a -> (0 until a.length()).map { a.getString(it) } })
                    throw Fail(403, "Your account can't back up photos")
                if (data.devices[device]?.optJSONObject("backup_scope")?.optBoolean("on") != true)
                    throw Fail(409, "Backup is off for this phone")
                if (mine.any { it.getString("sha256") == b.getString("sha256") }) return JSONObject().put("status", "exists")
                // An unfinished upload of the same file resumes where it stopped.
                data.uploads.values.firstOrNull { it.getInt("user") == uid && it.getString("sha256") == b.getString("sha256") }
                    ?.let { return JSONObject().put("upload_id", it.getString("id")).put("chunk", 256 * 1024).put("received", it.getLong("received")) }
                if (mine.sumOf { it.getLong("bytes") } + b.getLong("bytes") > user.getLong("quota_bytes"))
                    throw Fail(507, "Your backup space is full")
                val u = JSONObject(b.toString()).put("id", data.id("up")).put("user", uid).put("received", 0)
                data.uploads[u.getString("id")] = u
                File(root, "partial").mkdirs()
                JSONObject().put("upload_id", u.getString("id")).put("chunk", 256 * 1024).put("received", 0)
            }
            method == "PUT" && p.size == 2 && p[0] == "uploads" -> {
                val u = upload(p[1])
                val held = u.getLong("received")
                if (q["offset"]?.toLong() != held) throw Fail(409, "Offset mismatch", JSONObject().put("received", held))
                File(root, "partial/" + p[1]).appendBytes(raw)
                u.put("received", held + raw.size)
                JSONObject().put("received", held + raw.size)
            }
            method == "POST" && p.size == 3 && p[0] == "uploads" && p[2] == "finish" -> {
                val u = upload(p[1])
                val f = File(root, "partial/" + p[1])
                if (f.length() != u.getLong("bytes") || sha256(f.readBytes()) != u.getString("sha256")) {
                    f.delete(); data.uploads.remove(p[1])
                    throw Fail(422, "The file arrived damaged")
                }
                val id = data.id("b")
                File(root, "backup").mkdirs()
                f.renameTo(File(root, "backup/$id"))
                data.uploads.remove(p[1])
                val item = JSONObject().put("id", id).put("user", uid).put("kind", if (u.optString("mime").startsWith("video")) "video" else "photo")
                    .put("name", u.optString("name")).put("url", "/media/backup/$id").put("thumb", "/media/backup/$id?thumb")
                    .put("album", u.optString("album")).put("taken_at", u.optString("taken_at")).put("bytes", u.getLong("bytes"))
                    .put("sha256", u.getString("sha256")).put("mime", u.optString("mime"))
                data.items += item
                item
            }
            method == "GET" && p == listOf("items") -> {
                val kind = q["kind"] ?: "all"
                val all = mine.filter { kind == "all" || it.getString("kind") == kind }.reversed()
                val from = q["cursor"]?.toIntOrNull() ?: 0
                val limit = q["limit"]?.toInt() ?: 50
                JSONObject().put("items", JSONArray(all.drop(from).take(limit)))
                    .put("next", if (from + limit < all.size) (from + limit).toString() else "")
                    .put("total", all.size).put("bytes", all.sumOf { it.getLong("bytes") })
            }
            method == "DELETE" && p.size == 2 && p[0] == "items" -> {
                val item = mine.firstOrNull { it.getString("id") == p[1] } ?: throw Fail(404, "No such item")
                data.items.remove(item)
                File(root, "backup/" + p[1]).delete()
                JSONObject().put("ok", true)
            }
            else -> throw Fail(404, "No such endpoint")
        }
    }

    // ---------------- accounts ----------------

    private fun login(b: JSONObject): JSONObject {
        val user = data.users.firstOrNull { it.getString("username") == b.optString("username") && it.getString("password") == b.optString("password") }
            ?: throw Fail(401, "Wrong username or password")
        val report = b.optJSONObject("device") ?: JSONObject()
        // A phone that signs in again keeps its device, and with it its backup scope.
        val known = data.devices[report.optString("id")]?.takeIf { it.getInt("user") == user.getInt("id") }
        val device = known ?: JSONObject().put("id", data.id("d")).put("user", user.getInt("id"))
            .put("backup_scope", JSONObject().put("on", false)).also { data.devices[it.getString("id")] = it }
        device.put("report", report)
        val token = UUID.randomUUID().toString()
        data.sessions[token] = Session(user, device.getString("id"))
        return JSONObject().put("token", token).put("device_id", device.getString("id")).put("user", userJson(user))
    }

    private fun userJson(u: JSONObject) = JSONObject().put("id", u.getInt("id")).put("username", u.getString("username"))
        .put("name", u.getString("name")).put("role", u.getString("role")).put("perms", u.getJSONArray("perms"))
        .put("must_change_password", u.getBoolean("must_change_password"))

    companion object {
        private fun seedBytes(name: String) = StubServer::class.java.getResourceAsStream("/seed/$name")!!.use { it.readBytes() }
        private fun seed(name: String) = String(seedBytes(name))
        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
        private fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }

        /** Starts a server on localhost with the certificate of stub.keystore, on stub.port. */
        fun start(port: Int = System.getProperty("stub.port", "0").toInt()): StubServer {
            val ks = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12")).use { ks.load(it, "changeit".toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, "changeit".toCharArray())
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(kmf.keyManagers, null, null)
            val http = HttpsServer.create(InetSocketAddress("localhost", port), 0)
            http.httpsConfigurator = HttpsConfigurator(ssl)
            http.executor = Executors.newFixedThreadPool(4)
            val s = StubServer(http)
            http.createContext("/") { s.handle(it) }
            http.start()
            return s
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val s = start(args.firstOrNull()?.toInt() ?: System.getProperty("stub.port", "8443").toInt())
            println("Stand-in server at ${s.url}, data in ${s.root}")
        }
    }
}
