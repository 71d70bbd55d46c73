/*
 * Checks two pieces that run on the device. The offline snapshot store writes a snapshot as JSON
 * to a file in the app's files folder, reads it back through a fresh store instance, and treats a
 * damaged file as missing. The TLS helper builds a trust manager from the system roots plus one
 * certificate bundled as a raw resource.
 */
package com.jalvirio.driver.core

import com.jalvirio.driver.R
import com.jalvirio.driver.data.Offer
import com.jalvirio.driver.data.Profile
import com.jalvirio.driver.data.TlsTrustHelper
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineSnapshotStoreAndTlsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun snapshotRoundTripsAndClears() = runBlocking {
        val store = OfflineSnapshotStore(context)
        assertNull(store.load())
        val snapshot = OfflineSnapshot(
            savedAtMs = 42L,
            available = true,
            offers = listOf(Offer(id = "o1", loadId = "L1", status = "offered")),
            profile = Profile(fullName = "علی", cityUpdatedAt = "2024-01-01T00:00:00Z"),
            cities = listOf("تهران"),
            tripDetails = mapOf("L1" to CachedTripDetail()),
        )
        // save and clear report success as a Result holding true.
        assertEquals(true, store.save(snapshot).getOrNull())
        // A new store on the same context loads the same value, so the data lives in the file
        // rather than in the instance.
        assertEquals(snapshot, OfflineSnapshotStore(context).load())

        // Overwriting the file with truncated JSON makes load return null instead of throwing.
        File(context.filesDir, "driver_offline_snapshot.json").writeText("{broken")
        assertNull(store.load())
        assertEquals(true, store.clear().getOrNull())
        assertNull(store.load())
    }

    @Test fun trustManagerAddsBundledRootToSystemRoots() {
        val config = TlsTrustHelper.build(context)
        assertNotNull(config)
        val bundled = context.resources.openRawResource(R.raw.extra_roots).use {
            CertificateFactory.getInstance("X.509").generateCertificates(it).map { c -> c as X509Certificate }
        }
        assertTrue(bundled.single().subjectX500Principal.name.contains("ISRG Root X1"))
        val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
        val issuers = config!!.trustManager.acceptedIssuers
        // The result has exactly one issuer more than the platform's default trust manager, so the
        // bundled root is added to the system set, not used in its place.
        assertEquals(system.acceptedIssuers.size + 1, issuers.size)
        assertTrue(bundled.single() in issuers)
        // checkServerTrusted throws when it rejects a chain, so returning normally shows that the
        // bundled root alone is accepted.
        config.trustManager.checkServerTrusted(arrayOf(bundled.single()), "RSA")
        // A later build, even with a null context, returns the same instance, so the first result
        // is cached.
        assertSame(config, TlsTrustHelper.build(null))
    }
}
