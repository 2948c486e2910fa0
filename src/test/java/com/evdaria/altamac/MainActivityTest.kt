/*
 * Robolectric tests that drive MainActivity against a local HttpServer started in the init block.
 * Each request's query and body are logged in `sent`, and the reply is whatever `answer` holds
 * when the request arrives. A test first stores the server URL under "botijo" in the preferences.
 * Storing a "webid" as well lets a test scan without logging in. launch grants the camera and
 * builds the activity, waitFor pumps the main looper until a condition holds, and scan feeds a
 * drawn barcode frame to the scanner view; tests then check toasts and the exact request log.
 */
package com.evdaria.altamac

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)

    /**
     * Port 0 lets the system pick a free port; url reads the bound port, so its initializer must
     * stay below this one.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // What the server got ("query body") and what it answers.
    private val sent = CopyOnWriteArrayList<String>()
    /**
     * Read by the handler on the server thread for each request, so a test sets it before the
     * click or scan that sends one.
     */
    private var answer = ""
    private val url = "http://127.0.0.1:${server.address.port}/"

    init {
        // Each entry is query, space, body, e.g. "fun=login usuario=ana&clave=x", matching the
        // expected lists in the tests.
        server.createContext("/") { x ->
            sent += x.requestURI.query + " " + x.requestBody.reader().readText()
            val b = answer.toByteArray()
            x.sendResponseHeaders(200, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        server.start()
    }

    /**
     * With camera=false the permission stays ungranted, so the activity has to ask for it; camera
     * 0 is registered each time so scan can open it.
     */
    private fun launch(camera: Boolean = true): MainActivity {
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun assertLogin(a: MainActivity) {
        for (id in intArrayOf(R.id.usuario, R.id.clave, R.id.loginButton)) assertNotNull(a.findViewById(id))
    }

    /**
     * Up to 200 rounds: 10 ms of real sleep lets the server thread progress, then 50 ms of looper
     * time runs posted and delayed work; after about 2 s the final assert fails.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 1..200) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue(done())
    }

    /**
     * Matches only the latest toast, so an earlier toast with the same text still counts unless
     * ShadowToast is reset.
     */
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** Hands the scanner view a 320x240 camera frame that shows [text] as a CODE_128 barcode. */
    private fun scan(a: MainActivity, text: String) {
        val v = a.mScannerView!!
        // The width is zero until layout has run, so the framing rectangle is only requested after
        // that.
        waitFor { v.width > 0 }
        val camera = Camera.open(0)
        camera.parameters = camera.parameters.apply { setPreviewSize(320, 240) }
        val r = v.getFramingRectInPreview(320, 240)
        // The barcode is scaled to the framing rectangle, so its bars fill exactly the area that
        // gets drawn into the frame.
        val m = Code128Writer().encode(text, BarcodeFormat.CODE_128, r.width(), r.height())
        // A 4:2:0 preview frame is 76800 luma bytes plus 38400 chroma bytes; -1 is 0xFF, so every
        // pixel starts white.
        val frame = ByteArray(320 * 240 * 3 / 2) { -1 }
        // Only the luma plane gets dark modules, at row stride 320: with r.left=10 and r.top=20,
        // pixel (0,0) lands at index 6410.
        for (y in 0 until r.height()) for (x in 0 until r.width()) if (m[x, y]) frame[(r.top + y) * 320 + r.left + x] = 0
        v.onPreviewFrame(frame, camera)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun permissionIsRequestedAndOnlyAGrantGoesOn() {
        // A denial and an empty result (a cancelled request) must both toast and finish the
        // activity.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            val a = launch(camera = false)
            assertEquals(Manifest.permission.CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
            a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), answer)
            assertEquals("Se necesita el permiso de la camara", ShadowToast.getTextOfLatestToast())
            assertTrue(a.isFinishing)
        }
        val a = launch(camera = false)
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertLogin(a)
    }

    @Test
    fun loginStoresTheWebidOnlyWhenTheServerSaysOkAndScanningStartsAtOnce() {
        prefs.edit().putString("botijo", url).commit()
        val a = launch()
        a.findViewById<EditText>(R.id.usuario).setText("ana")
        a.findViewById<EditText>(R.id.clave).setText("x")
        answer = """{"status":"error","msg":"Usuario o clave incorrectos"}"""
        a.findViewById<Button>(R.id.loginButton).performClick()
        toast("Usuario o clave incorrectos")
        assertLogin(a)
        answer = """{"status":"ok","result":"w1"}"""
        a.findViewById<Button>(R.id.loginButton).performClick()
        // After the ok answer, the scanner view is attached and the "result" value has been stored
        // as the webid.
        waitFor { a.mScannerView?.parent != null }
        assertEquals("w1", prefs.getString("webid", null))
        answer = """{"status":"ok","msg":"alta"}"""
        scan(a, "001A2B3C4D5E")
        toast("alta")
        // One request for the failed login, one for the successful one, and then the MAC sent with
        // the stored webid.
        assertEquals(List(2) { "fun=login usuario=ana&clave=x" } + "fun=mac webid=w1&mac=001A2B3C4D5E", sent)
    }

    @Test
    fun onlyNewMacsAreSentAndAnUnknownWebidGoesBackToLogin() {
        prefs.edit().putString("botijo", url).putString("webid", "w1").commit()
        val a = launch()
        answer = """{"status":"ok","msg":"MAC 001A2B3C4D5E dada de alta"}"""
        // A repeat sends nothing; so do the rejected codes, but each lets the MAC after it through.
        for (code in listOf("001A2B3C4D5E", "001A2B3C4D5E", "AC001A2B3C4D5E", "001A2B3C4D5E", "C01A2B3C4D5E6",
                "001A2B3C4D5E", "MAC-1234", "001A2B3C4D5E")) scan(a, code)
        toast("MAC 001A2B3C4D5E dada de alta")
        // Of the eight scans, four are sent: the first, and the MAC after each of the three
        // rejected codes.
        waitFor { sent.size == 4 }
        answer = """{"status":"error","msg":"webid no reconocida"}"""
        scan(a, "001A2B3C4D5F")
        toast("webid no reconocida")
        waitFor { a.findViewById<EditText>(R.id.usuario) != null }
        // The unknown-webid reply still sends the new MAC once, then the login fields reappear.
        assertEquals(List(4) { "fun=mac webid=w1&mac=001A2B3C4D5E" } + "fun=mac webid=w1&mac=001A2B3C4D5F", sent)
    }

    @Test
    fun loginAndScanningWithNoServerSaySo() {
        // The socket is closed at once, leaving a local port that nothing listens on.
        val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        prefs.edit().putString("botijo", closed).commit()
        launch().findViewById<Button>(R.id.loginButton).performClick()
        toast("No se puede conectar a botijo")
        // Without this reset, the second wait would succeed on the first toast.
        ShadowToast.reset()
        prefs.edit().putString("webid", "w1").commit()
        // The stored webid lets this new activity start scanning without logging in.
        scan(launch(), "001A2B3C4D5E")
        toast("No se puede conectar a botijo")
    }
}
