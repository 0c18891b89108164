/*
 * Checks that AdminKey, running on the keystore provider added by SoftKeystore.install, saves a
 * string and reads it back intact. It also checks that no plain copy is left in the admin_key
 * preferences.
 */
package com.elmetia.app.ui

import androidx.test.core.app.ApplicationProvider
import com.elmetia.stub.SoftKeystore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminKeyTest {
    @Test
    fun theAdminKeyIsKeptEncryptedAndReadBack() {
        SoftKeystore.install()
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertFalse(AdminKey.has(ctx))
        assertNull(AdminKey.load(ctx))
        AdminKey.save(ctx, "admin-secret-42")
        assertTrue(AdminKey.has(ctx))
        assertEquals("admin-secret-42", AdminKey.load(ctx))
        val stored = ctx.getSharedPreferences("admin_key", 0).all.values.joinToString()
        // Joining every stored value into one string catches the secret under any key in that
        // file.
        assertFalse(stored.contains("admin-secret-42"))
    }
}
