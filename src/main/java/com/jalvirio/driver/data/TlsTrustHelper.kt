/*
 * Produces a TLS socket factory and trust manager that accept a certificate chain if either the
 * platform's default trust store or a key store filled from the bundled raw resource accepts it.
 * build assembles both trust managers, wraps them in one composite, initialises an SSLContext with
 * it and stores the result. installForHttpsUrlConnection calls build and makes that socket factory
 * the process-wide default for HttpsURLConnection. If any step of assembly throws, build returns
 * null instead of throwing, and nothing is stored, so a later call tries again.
 */
package com.jalvirio.driver.data

import android.content.Context
import com.jalvirio.driver.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Builds an [SSLContext] that trusts the default system CAs **plus** the roots bundled in
 * `res/raw/extra_roots`. The result is cached after the first successful build.
 */
object TlsTrustHelper {

    /**
     * Volatile so a config stored by one thread is seen by reads on other threads; stays null
     * until a build succeeds.
     */
    @Volatile
    private var cached: TlsConfig? = null

    data class TlsConfig(
        val socketFactory: SSLSocketFactory,
        val trustManager: X509TrustManager,
    )

    /**
     * A stored config is returned even when context is null; without one, a null context or any
     * exception gives null.
     */
    fun build(context: Context?): TlsConfig? {
        cached?.let { return it }
        context ?: return null
        return runCatching {
            val systemTm = defaultSystemTrustManager()
            val bundledTm = bundledRootsTrustManager(context.applicationContext)
            // The system manager comes first, so it is asked before the bundled roots.
            val composite = CompositeX509TrustManager(listOf(systemTm, bundledTm))
            val sslContext = SSLContext.getInstance("TLS").apply {
                // No key managers are passed, so no client certificate is offered; the null random
                // source leaves the default one in use.
                init(null, arrayOf(composite), null)
            }
            TlsConfig(sslContext.socketFactory, composite).also { cached = it }
        }.getOrNull()
    }

    fun installForHttpsUrlConnection(context: Context) {
        val config = build(context) ?: return
        // A failure here is ignored, leaving the earlier default factory in place.
        runCatching {
            HttpsURLConnection.setDefaultSSLSocketFactory(config.socketFactory)
        }
    }

    private fun defaultSystemTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        // first() throws if no X509TrustManager is produced, which build turns into a null result.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private fun bundledRootsTrustManager(context: Context): X509TrustManager {
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with nulls creates an empty store so entries can be added.
            load(null, null)
        }
        // Each certificate is stored under its position, so three certificates become
        // extra_root_0, extra_root_1 and extra_root_2.
        context.resources.openRawResource(R.raw.extra_roots).use { input ->
            certificateFactory.generateCertificates(input).forEachIndexed { index, certificate ->
                keyStore.setCertificateEntry("extra_root_$index", certificate)
            }
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Accepts a chain as soon as one delegate accepts it, trying them in list order.
     */
    private class CompositeX509TrustManager(
        private val delegates: List<X509TrustManager>,
    ) : X509TrustManager {

        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
            // Only CertificateException moves on to the next delegate; any other exception
            // propagates at once.
            var lastError: java.security.cert.CertificateException? = null
            for (delegate in delegates) {
                try {
                    delegate.checkClientTrusted(chain, authType)
                    return
                } catch (error: java.security.cert.CertificateException) {
                    lastError = error
                }
            }
            // The fallback exception is only reached when delegates is empty, since every
            // rejecting delegate sets lastError.
            throw lastError ?: java.security.cert.CertificateException("Client certificate not trusted")
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
            var lastError: java.security.cert.CertificateException? = null
            for (delegate in delegates) {
                try {
                    delegate.checkServerTrusted(chain, authType)
                    return
                } catch (error: java.security.cert.CertificateException) {
                    lastError = error
                }
            }
            throw lastError ?: java.security.cert.CertificateException("Server certificate not trusted")
        }

        /**
         * Joins the issuers of all delegates in order, keeping any duplicates.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> =
            delegates.flatMap { it.acceptedIssuers.toList() }.toTypedArray()
    }
}
