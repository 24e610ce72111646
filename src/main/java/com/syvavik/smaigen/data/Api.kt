package com.syvavik.smaigen.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

// ---------------- api ----------------

/** A non-2xx answer: the HTTP code, the server's "error" text and its JSON body. */
class ApiError(val code: Int, message: String?, val body: JSONObject?) : Exception(message)

/**
 * The server's client: one OkHttp client whose requests to the server carry the Bearer token, so
 * images, videos and downloads are authorised too. Network failures stay IOExceptions.
 */
object Api {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    lateinit var prefs: Prefs
    lateinit var http: OkHttpClient
    /** Whether a session is held; Root shows LoginScreen while it is false. */
    lateinit var signedIn: MutableStateFlow<Boolean>

    fun init(ctx: Context) {
        prefs = Prefs(ctx.applicationContext)
        signedIn = MutableStateFlow(prefs.signedIn)
        http = OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            val token = prefs.token
            // Only requests for the server get the token, never a third-party address.
            if (token == null || !req.url.toString().startsWith(prefs.server)) chain.proceed(req)
            else chain.proceed(req.newBuilder().header("Authorization", "Bearer $token").build())
        }.build()
    }

    /** A path on the server, or [p] itself when it is already an address. */
    fun url(p: String) = if (p.startsWith("http")) p else prefs.server + p

    /** The parsed JSON answer (JSONObject or JSONArray), or null for an empty body. */
    suspend fun call(method: String, path: String, body: RequestBody? = null, headers: Map<String, String> = emptyMap()): Any? =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url(path))
            headers.forEach { (k, v) -> req.header(k, v) }
            // POST, PUT and PATCH need a body, even an empty one.
            req.method(method, body ?: if (method in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody(JSON) else null)
            http.newCall(req.build()).execute().use { res ->
                val text = check(res).body?.string().orEmpty()
                if (text.isBlank()) null else JSONTokener(text).nextValue()
            }
        }

    suspend fun obj(method: String, path: String, body: JSONObject? = null): JSONObject =
        call(method, path, body?.toString()?.toRequestBody(JSON)) as JSONObject

    suspend fun getObj(path: String): JSONObject = call("GET", path) as JSONObject

    suspend fun getArr(path: String): JSONArray = call("GET", path) as JSONArray

    /** Saves what [url] serves into [file]. */
    suspend fun download(url: String, file: File) = withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(url(url)).build()).execute().use { res ->
            file.outputStream().use { out -> check(res).body!!.byteStream().copyTo(out) }
        }
    }

    /** Throws ApiError for a non-2xx answer; a 401 also ends the session. */
    private fun check(res: Response): Response {
        if (res.isSuccessful) return res
        if (res.code == 401) {
            prefs.signOut()
            signedIn.value = false
        }
        val text = res.body?.string().orEmpty()
        val j = runCatching { JSONObject(text) }.getOrNull()
        throw ApiError(res.code, j?.str("error") ?: text.ifBlank { "HTTP ${res.code}" }, j)
    }
}

// ---------------- json ----------------

/** The array's objects; other entries are skipped. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

/** Null when the key is missing, JSON null or empty. */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }
