package com.priteria.scanner

import android.content.Context
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.RfcommSocket
import standin.StandInPrinters

/** TSPL as the printer parses it: the text commands, and each BITMAP's rows of bits. */
class Tspl(bytes: ByteArray) {
    /**
     * Text commands in job order. A BITMAP appears here only as its five header fields; its data
     * is kept in bitmaps.
     */
    val commands = mutableListOf<String>()
    /**
     * One Triple per BITMAP: bytes per row, row count, and exactly bytes-per-row × rows data
     * bytes.
     */
    val bitmaps = mutableListOf<Triple<Int, Int, ByteArray>>()

    /**
     * Walks the job once from the front. Each step consumes either one CRLF-terminated text
     * command or one BITMAP header with its binary data and trailing CRLF, so at always lands on
     * the start of the next command.
     */
    init {
        var at = 0
        while (at < bytes.size) {
            // At most 64 bytes are decoded to look for a header, because bitmap data after it is
            // binary. ISO-8859-1 maps each byte to one char, so char offsets equal byte offsets.
            // The BITMAP header up to its fifth comma must fit in these 64 bytes.
            val head = String(bytes, at, minOf(64, bytes.size - at), Charsets.ISO_8859_1)
            if (head.startsWith("BITMAP ")) {
                val fields = head.substringAfter("BITMAP ").split(',')
                // Data starts after the keyword and five fields, each counted with its comma. For
                // BITMAP 0,0,25,200,0, that is 7 + (1+1+2+3+1) + 5 = 20 bytes past at.
                val data = at + "BITMAP ".length + fields.take(5).sumOf { it.length + 1 }
                // Fields 2 and 3 are bytes per row and rows, so 25 × 200 gives 5000 data bytes.
                val size = fields[2].toInt() * fields[3].toInt()
                bitmaps += Triple(fields[2].toInt(), fields[3].toInt(), bytes.copyOfRange(data, data + size))
                commands += "BITMAP " + fields.take(5).joinToString(",")
                // Steps over the data and the CRLF that follows it.
                at = data + size + 2
            } else {
                // A text command ends at the first CRLF after at; the CRLF is not kept in the
                // command and is stepped over below.
                val end = String(bytes, at, bytes.size - at, Charsets.ISO_8859_1).indexOf("\r\n")
                commands += String(bytes, at, end, Charsets.ISO_8859_1)
                at += end + 2
            }
        }
    }

    /** Rows with at least one printed (cleared) bit. */
    val inkedRows get() = bitmaps.sumOf { (stride, rows, data) -> (0 until rows).count { row -> (0 until stride).any { data[row * stride + it] != 0xff.toByte() } } }
}

/**
 * Native graphics mode lets the label rendering draw real pixels, which the inked-row counts
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintingTest {
    /**
     * Page keeps this address as the backend, and the stored-action keys below are built from it.
     */
    private val backend = "https://localhost:8443"

    @Before fun bluetooth() = StandInPrinters.enableBluetooth()

    /**
     * Base for prepare and print requests, which all carry the receiving context here;
     * acknowledge, recover and the template ops are built without it.
     */
    private fun request(op: String) = JSONObject().put("op", op).put("context", "receiving")

    @Test
    fun bleReceivingLabelIsPreparedPrintedAsTsplAndAcknowledged() {
        // Made before the page, with the address the printer QR names; received collects every
        // byte written to it.
        val printer = StandInPrinters.Ble("00:11:22:33:44:55", "SP320-BT")
        val page = Page(backend)
        val requestId = UUID.randomUUID().toString()
        // The printer QR puts the label size after the address and a bar, and the SIZE command
        // below carries the same 25.4 mm.
        val prepared = page.ask("CombustionPrinter", "combustion-printer", request("prepare").put("requestId", requestId).put("printerQr", "00:11:22:33:44:55|25.4x25.4mm"))
        assertTrue(prepared.toString(), prepared.getBoolean("ok"))
        val printed = page.ask("CombustionPrinter", "combustion-printer", request("print").put("requestId", requestId)
            .put("receivingId", 42).put("code", "R0000042").put("initials", "AB"))
        assertTrue(printed.toString(), printed.getBoolean("ok"))
        assertEquals("sent", printed.getJSONObject("result").getString("state"))

        val job = Tspl(printer.received)
        // The job must open with this fixed header. The BLE job writes the gap as 2.0 mm, while
        // the RFCOMM job in the classic test writes 2 mm.
        assertEquals(listOf("SIZE 25.4 mm,25.4 mm", "GAP 2.0 mm,0 mm", "DIRECTION 1", "REFERENCE 0,0", "CLS"), job.commands.take(5))
        assertEquals("PRINT 1,1", job.commands.last())
        // More than 50 rows with a cleared bit show the label drew content and is not a blank
        // bitmap.
        assertTrue(job.inkedRows > 50)

        // After acknowledge, recover reports no action, so the request is closed.
        val acknowledged = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "acknowledge").put("requestId", requestId))
        assertTrue(acknowledged.getBoolean("ok"))
        val recovered = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "recover"))
        assertTrue(recovered.getJSONObject("result").isNull("action"))
    }

    @Test
    fun templateLabelIsValidatedThenPrinted() {
        val printer = StandInPrinters.Ble("00:11:22:33:44:77", "SP320")
        val page = Page(backend)
        val printerQr = "00:11:22:33:44:77|25.4x25.4mm"
        // A 25.4 mm square at 203 dpi holding a QR of the code and centred text of code, initials
        // and timestamp. The braced names take the values sent with each request.
        val template = JSONObject().put("dimensions", JSONObject().put("width", "25.4").put("height", "25.4").put("unit", "mm").put("dpi", 203))
            .put("elements", org.json.JSONArray()
                .put(JSONObject().put("type", "qrcode").put("data", "{code}").put("position", JSONObject().put("x", 50).put("y", 5))
                    .put("size", JSONObject().put("width", 100).put("height", 100)).put("style", JSONObject()))
                .put(JSONObject().put("type", "text").put("content", "{code} {initials}\n{timestamp}").put("position", JSONObject().put("x", 0).put("y", 120))
                    .put("size", JSONObject().put("width", 200).put("height", 70)).put("style", JSONObject().put("fontSize", 18).put("fontSizeAuto", true).put("align", "center"))))
            .toString()
        // The bridge must report both general support and template support before the template ops
        // are tried.
        val capabilities = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "capabilities")).getJSONObject("result")
        assertTrue(capabilities.getBoolean("supported") && capabilities.getBoolean("templates"))
        // Validation gets the same template and values the print will use, and must report valid.
        val valid = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "validateTemplate").put("templateId", 5).put("labelData", template)
            .put("printerQr", printerQr).put("code", "R0000042").put("initials", "AB").put("timestamp", "9:05 AM"))
        assertTrue(valid.toString(), valid.getJSONObject("result").getBoolean("valid"))
        // With nothing pending, the printer QR status carries no action.
        val status = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "printerQrStatus").put("requestId", UUID.randomUUID().toString()))
        assertTrue(status.getJSONObject("result").isNull("action"))

        val requestId = UUID.randomUUID().toString()
        assertTrue(page.ask("CombustionPrinter", "combustion-printer", request("prepare").put("requestId", requestId).put("printerQr", printerQr).put("labelData", template)).getBoolean("ok"))
        val printed = page.ask("CombustionPrinter", "combustion-printer", request("print").put("requestId", requestId).put("receivingId", 42).put("code", "R0000042")
            .put("initials", "AB").put("labelData", template).put("templateId", 5).put("timestamp", "9:05 AM"))
        assertEquals(printed.toString(), "sent", printed.getJSONObject("result").getString("state"))
        // The sent action's fingerprint must equal the one computed from template id, template,
        // code, initials and timestamp, so the label printed is the one validated.
        assertEquals(printed.getJSONObject("result").getJSONObject("action").getString("fingerprint"),
            ReceivingTemplatePlan.fingerprint(5, template, "R0000042", "AB", "9:05 AM"))
        assertTrue(Tspl(printer.received).inkedRows > 50)
    }

    @Test
    fun classicPrinterQrFinishesItsStoredRequestOverRfcomm() {
        val requestId = UUID.randomUUID().toString()
        // A QR in the pipe-separated classic form takes the RFCOMM path, and RfcommSocket.last
        // then holds what was written.
        val printerQr = "COSBT1|SP320|001122AABBCC|25.4|25.4|RECEIVING"
        // A request started under the old printer QR, its state already stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("bluetooth-receiving-v1", Context.MODE_PRIVATE).edit()
            .putString("action:$backend", JSONObject().put("requestId", requestId).put("printerQr", printerQr).put("state", "failed").toString())
            .commit()
        val page = Page(backend)
        // A stored failed action with the same requestId does not block prepare; the request goes
        // on to print.
        assertTrue(page.ask("CombustionPrinter", "combustion-printer", request("prepare").put("requestId", requestId).put("printerQr", printerQr)).getBoolean("ok"))
        val printed = page.ask("CombustionPrinter", "combustion-printer", request("print").put("requestId", requestId)
            .put("receivingId", 7).put("code", "R0000007").put("initials", "CD"))
        assertTrue(printed.toString(), printed.getBoolean("ok"))

        val job = Tspl(RfcommSocket.last.received)
        // The whole job is the fixed header, a single bitmap of 25 bytes by 200 rows, and PRINT.
        assertEquals(listOf("SIZE 25.4 mm,25.4 mm", "GAP 2 mm,0 mm", "DIRECTION 1", "REFERENCE 0,0", "CLS", "BITMAP 0,0,25,200,0", "PRINT 1,1"), job.commands)
        assertTrue(job.inkedRows > 50)
    }

    @Test
    fun printStoppedMidSendIsRecoveredAsUncertainAndBlocksTheNextLabel() {
        val requestId = UUID.randomUUID().toString()
        // What a process stopped while sending leaves behind.
        RuntimeEnvironment.getApplication().getSharedPreferences("bluetooth-receiving-v1", Context.MODE_PRIVATE).edit()
            .putString("action:$backend", JSONObject().put("requestId", requestId).put("printerQr", "00:11:22:33:44:55").put("state", "sending").toString())
            .commit()
        val page = Page(backend)
        // The stored sending state comes back from recover as uncertain.
        val recovered = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "recover"))
        assertEquals("uncertain", recovered.getJSONObject("result").getJSONObject("action").getString("state"))
        // While that uncertain action stands, a new requestId is refused, and the same requestId
        // is refused too, with a message asking for a printer check.
        val next = page.ask("CombustionPrinter", "combustion-printer", request("prepare").put("requestId", UUID.randomUUID().toString()).put("printerQr", "00:11:22:33:44:55"))
        assertEquals("Resolve the previous label before starting another", next.getString("error"))
        val retry = page.ask("CombustionPrinter", "combustion-printer", request("prepare").put("requestId", requestId).put("printerQr", "00:11:22:33:44:55"))
        assertEquals("Check Printer before reprinting", retry.getString("error"))
    }

    @Test
    fun printIsRefusedBeforeAnythingIsSent() {
        val printer = StandInPrinters.Ble("00:11:22:33:44:66", "SP320")
        val page = Page(backend)
        val requestId = UUID.randomUUID().toString()
        // A printer QR holding only the address is accepted for prepare.
        assertTrue(page.ask("CombustionPrinter", "combustion-printer", request("prepare").put("requestId", requestId).put("printerQr", "00:11:22:33:44:66")).getBoolean("ok"))

        // The code differs from the R0000042 used with receivingId 42 elsewhere, so print is
        // refused with a mismatch error.
        val mismatch = page.ask("CombustionPrinter", "combustion-printer", request("print").put("requestId", requestId)
            .put("receivingId", 42).put("code", "R0000043").put("initials", "AB"))
        assertFalse(mismatch.getBoolean("ok"))
        assertEquals("Receiving barcode mismatch", mismatch.getString("error"))

        // A page of another origin reaches no bridge, and a receiving page of the backend that
        // has moved elsewhere gets no print either.
        val foreign = page.post("CombustionPrinter", request("print").put("requestId", requestId)
            .put("receivingId", 42).put("code", "R0000042").put("initials", "AB"), source = "https://evil.example/scan/receivingInspection")
        // Null after two seconds means the bridge gave no reply to a message from another origin.
        assertNull(page.reply("combustion-printer", foreign, seconds = 2))
        // With another origin loaded, the page's current URL is foreign, so even a message
        // claiming the backend's source gets no reply.
        page.web.loadUrl("https://evil.example/scan/receivingInspection")
        val moved = page.post("CombustionPrinter", request("print").put("requestId", requestId)
            .put("receivingId", 42).put("code", "R0000042").put("initials", "AB"), source = "$backend/scan/receivingInspection")
        assertNull(page.reply("combustion-printer", moved, seconds = 2))
        // None of the attempts wrote a byte to the printer.
        assertEquals(0, printer.received.size)
    }
}
