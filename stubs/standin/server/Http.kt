// Stands in for the app's HTTP server (Constant.baseUrl): small helpers of the stand-in, i.e. request
// parsing (query, form, multipart), the JSON envelope, money and time formats, and the contract PDF.
package standin.server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A business error: answered with HTTP 200 and `{"code":code,"msg":msg}`. */
class Biz(val code: Int, msg: String) : RuntimeException(msg)

const val TOKEN_INVALID = 4001
const val BAD_REQUEST = 4000

fun fail(msg: String, code: Int = BAD_REQUEST): Nothing = throw Biz(code, msg)

val gson = GsonBuilder().disableHtmlEscaping().create()

/** One uploaded multipart file. */
class Part(val name: String, val filename: String?, val bytes: ByteArray)

/** One parsed request: query and form fields merged into [params], multipart files in [files]. */
class Call(val server: StandInServer, val params: Map<String, String>, val files: List<Part>, val token: String?) {
    /** The logged-in user; an unknown or missing token answers the token-invalid code. */
    val user: User by lazy { server.userOf(token) ?: fail("登录已失效，请重新登录", TOKEN_INVALID) }
    /** The user when a known token is sent, else null (public endpoints that show per-user state). */
    val userOrNull: User? get() = if (token.isNullOrBlank()) null else user

    operator fun get(key: String): String? = params[key]
    fun req(key: String, hint: String = "缺少参数$key"): String = params[key]?.takeIf { it.isNotBlank() } ?: fail(hint)
    fun int(key: String, def: Int): Int = params[key]?.toIntOrNull() ?: def

    /** Pages start at 1; `rows` defaults to 10. */
    fun <T> page(list: List<T>): List<T> {
        val rows = int("rows", 10).coerceAtLeast(1)
        val from = (int("page", 1).coerceAtLeast(1) - 1) * rows
        return if (from >= list.size) emptyList() else list.subList(from, minOf(list.size, from + rows)).toList()
    }
}

fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        val k = if (i < 0) it else it.substring(0, i)
        val v = if (i < 0) "" else it.substring(i + 1)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

/** Splits a multipart/form-data body into fields and files. */
fun parseMultipart(body: ByteArray, contentType: String): Pair<Map<String, String>, List<Part>> {
    val boundary = contentType.substringAfter("boundary=", "").trim('"', ' ').takeIf { it.isNotEmpty() } ?: return emptyMap<String, String>() to emptyList()
    val delim = "--$boundary".toByteArray()
    val fields = mutableMapOf<String, String>()
    val files = mutableListOf<Part>()
    var pos = indexOf(body, delim, 0)
    while (pos >= 0) {
        val start = pos + delim.size
        if (start + 2 <= body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        val next = indexOf(body, delim, start)
        if (next < 0) break
        val part = body.copyOfRange(start + 2, next - 2) // skip CRLF after the delimiter and before the next
        val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
        if (split >= 0) {
            val headers = String(part, 0, split, Charsets.UTF_8)
            val content = part.copyOfRange(split + 4, part.size)
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: ""
            val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            if (filename != null) files.add(Part(name, filename, content)) else fields[name] = String(content, Charsets.UTF_8)
        }
        pos = next
    }
    return fields to files
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

fun HttpExchange.send(status: Int, bytes: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
}

fun HttpExchange.sendJson(code: Int, msg: String, data: Any?) =
    send(200, gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)).toByteArray(), "application/json; charset=utf-8")

fun imageType(bytes: ByteArray): String = when {
    bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
    bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
    bytes.size > 3 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() -> "image/gif"
    bytes.size > 12 && String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> "image/webp"
    else -> "application/octet-stream"
}

// Money: kept as BigDecimal, sent as strings with two decimals.
fun dec(s: String?): BigDecimal = s?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO
fun BigDecimal.s2(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()
fun BigDecimal.r2(): BigDecimal = setScale(2, RoundingMode.HALF_UP)
fun Iterable<BigDecimal>.total(): BigDecimal = fold(BigDecimal.ZERO, BigDecimal::add)

const val DAY = 24L * 3600 * 1000
fun fmt(ms: Long?, pattern: String = "yyyy-MM-dd HH:mm:ss"): String? = ms?.let { SimpleDateFormat(pattern, Locale.CHINA).format(Date(it)) }
fun month(ms: Long): String = fmt(ms, "yyyy-MM")!!

/** A one-page PDF with the given lines (ASCII text; the contract the bill screen opens). */
fun pdf(lines: List<String>): ByteArray {
    val text = lines.mapIndexed { i, l -> "BT /F1 12 Tf 50 ${780 - i * 20} Td (${l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")}) Tj ET" }.joinToString("\n")
    val objs = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
    )
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
    sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.ISO_8859_1)
}
