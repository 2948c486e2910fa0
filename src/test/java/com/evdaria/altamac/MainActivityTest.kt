package com.evdaria.altamac

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)

    private fun launch(camera: Boolean = true): MainActivity {
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun assertLogin(a: MainActivity) {
        for (id in intArrayOf(R.id.usuario, R.id.clave, R.id.loginButton)) assertNotNull(a.findViewById(id))
    }

    @Test
    fun permissionIsRequestedAndOnlyAGrantGoesOn() {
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
    fun withoutWebidTheLoginScreenShows() = assertLogin(launch())

    @Test
    fun aStoredWebidSkipsLogin() {
        prefs.edit().putString("webid", "w1").commit()
        val a = launch()
        assertNotNull(a.mScannerView?.parent)
        assertNull(a.findViewById(R.id.usuario))
    }
}
