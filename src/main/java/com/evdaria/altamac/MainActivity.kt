/*
 * Scans CODE_128 barcodes with the camera and posts each new MAC-like reading to a server, after a
 * login that stores a session id. onCreate asks for camera permission, and once it is granted init
 * shows either the login form or the scanner, depending on whether a webid is saved in
 * preferences. Logging in posts the user and password, saves the returned result as webid and
 * starts the scanner. Each accepted scan is sent with the webid on a worker thread, and server
 * messages are shown as toasts through alert. The scanner is started in onResume and after login,
 * and stopped in onPause.
 */
package com.evdaria.altamac

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import me.dm7.barcodescanner.zxing.ZXingScannerView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

    /**
     * Name of the private preferences file holding the saved webid and, if present, a botijo
     * server URL that overrides the built-in default.
     */
    val prefsName = "Preferencias"

    private lateinit var layoutMain: LinearLayout
    /**
     * Null until camera() builds the scanner, and startCam and onPause do nothing while it is
     * null; each camera() call replaces it with a new view.
     */
    internal var mScannerView: ZXingScannerView? = null

    // expresion regular para comprobar si es una MAC, 12 digitos hexadecimales, sin los :
    private val reMac = Regex("[0-9a-fA-F]{12}")

    // comprobamos que no se repita la misma lectura dos veces seguidas
    private var ultimaMac = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layoutMain = LinearLayout(this)
        layoutMain.orientation = LinearLayout.HORIZONTAL
        setContentView(layoutMain)

        //cargamos el layout correspondiente al estado del programa
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                Toast.makeText(this, "Se necesita el permiso de la camara", Toast.LENGTH_SHORT).show()
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
        else
            init()
    }

    /**
     * Runs only once camera permission is granted; a saved webid means a session exists, so the
     * scanner is shown directly, otherwise the login form.
     */
    private fun init() {
        //si no tenemos guardado el webid hay que loguearse
        if (getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("webid", null) == null) {
            login()
        } else {
            camera()
        }
    }

    private fun setLayout(i: Int) {
        // Clears the container first so only one screen is shown at a time; both overloads leave a
        // single child in layoutMain.
        layoutMain.removeAllViews()
        (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(i, null).also {
            layoutMain.addView(it)
        }
    }

    private fun setLayout(v: View) {
        layoutMain.removeAllViews()
        layoutMain.addView(v)
    }

    /**
     * Sends a blocking POST, so callers run it on a worker thread; a missing body gives the
     * contact error, an unparseable body gives the processing error, and network exceptions are
     * thrown to the caller, which catches them.
     */
    internal fun get(url: String, body: FormBody): JsonResult {

        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

        val r = OkHttpClient().newCall(request).execute().body?.let {
            try {
                Json(JsonConfiguration.Stable).parse(JsonResult.serializer(), it.string() )
            }
            catch (e: Exception) {
                JsonResult("error", "Fallo al procesar la respuesta de Botijo")
            }
        }

        return r ?: JsonResult("error", "Fallo al contactar con Botijo")
    }

    private fun login() {
        runOnUiThread {
            setLayout(R.layout.login)

            findViewById<Button>(R.id.loginButton).setOnClickListener {
                val user = findViewById<EditText>(R.id.usuario).text.toString()
                val pass = findViewById<EditText>(R.id.clave).text.toString()
                val body = FormBody.Builder()
                        .add("usuario", user)
                        .add("clave", pass)
                        .build()

                thread {
                    // The fun=login query selects the server action; any exception becomes an
                    // error result, so the failure is still shown through alert.
                    val r = try { get(getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("botijo", "https://backend.example/api/altamac.php") + "?fun=login", body) } catch (e: Exception) { JsonResult("error", "No se puede conectar a botijo") }

                    if (r.status == "ok") {
                        // The result field of a successful reply is the session id sent with every
                        // later scan.
                        getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("webid", r.result).apply()
                        runOnUiThread {
                            // onResume does not fire again after login, so the result handler is
                            // set and the camera started here.
                            camera()
                            startCam()
                        }
                    }
                    else
                        alert(r.msg)

                }
            }
        }
    }

    internal fun camera() {
        mScannerView = ZXingScannerView(this)
        mScannerView?.apply {
            // Only CODE_128 barcodes are decoded.
            setFormats(arrayListOf(BarcodeFormat.CODE_128))
            setLayout(this)
        }
    }

    private fun startCam() {
        mScannerView?.apply {
            setResultHandler(this@MainActivity) // This activity implement ZXingScannerView.ResultHandler
            startCamera()
        }
    }

    /**
     * Posts to the UI thread because callers are worker threads; a webid no reconocida reply also
     * switches back to the login form before the toast.
     */
    private fun alert(msg: String, icon: Int = android.R.drawable.ic_dialog_alert) {
        runOnUiThread {
            if (msg == "webid no reconocida")
                login()

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        startCam()
    }

    override fun onPause() {
        super.onPause()
        mScannerView?.stopCamera()
    }


    override fun handleResult(rawResult: Result) {
        // Reading the same code again just restarts the preview, without a second request.
        if (rawResult.text == ultimaMac) {
            mScannerView?.resumeCameraPreview(this)
            return
        }

        // Stored before the filter, so a rejected code also counts as the last reading.
        ultimaMac = rawResult.text

        // Accepts text with a run of 12 hex digits anywhere, unless it begins with AC or C:
        // 001A2B3C4D5E is sent, while C01A2B3C4D5E is not.
        if (!rawResult.text.startsWith("AC") &&
            !rawResult.text.startsWith("C") &&
                rawResult.text.contains(reMac)) {

            val sp = getSharedPreferences(prefsName, Context.MODE_PRIVATE)

            thread {
                // An empty webid is sent if none is stored.
                val body = FormBody.Builder()
                        .add("webid", sp.getString("webid", ""))
                        .add("mac", rawResult.text)
                        .build()

                try {
                    val r = get(sp.getString("botijo", "https://backend.example/api/altamac.php") + "?fun=mac", body)

                    if (r.status == "error")
                        alert(r.msg)
                    else
                        alert(r.msg, android.R.drawable.ic_dialog_info)
                } catch (e: Exception) {
                    alert("No se puede conectar a botijo")
                }
            }
        }

        // The scanner pauses after each result, so the preview is resumed on every path, including
        // rejected and repeated codes.
        mScannerView?.resumeCameraPreview(this)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked, since only the camera permission is requested;
        // refusing it closes the app's task.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            init()
        } else {

            Toast.makeText(this, "Se necesita el permiso de la camara", Toast.LENGTH_SHORT).show()
            // exit App
            finishAffinity()

        }
    }

}
