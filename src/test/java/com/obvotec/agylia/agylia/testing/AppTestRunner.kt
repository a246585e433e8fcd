package com.obvotec.agylia.agylia.testing

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.squareup.picasso.Picasso
import io.realm.Realm
import java.lang.reflect.Method
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import stubserver.StubServer

/**
 * Runs the tests under Robolectric with the device's part that Robolectric lacks: an
 * "AndroidKeyStore" provider (keys kept in memory), which EncryptedSharedPreferences needs for
 * the store's key. It is installed before the application is created. It also starts the stand-in
 * server once for the JVM; the sandbox shares its classes, so tests reach the running server.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        if (Security.getProvider(NAME) == null) Security.addProvider(DeviceKeyStoreProvider())
        StubServer.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("stubserver.").build()

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = AppLifecycle::class.java

    /** Runs in the sandbox, before the application of each test is created. */
    class AppLifecycle : DefaultTestLifecycle() {
        init {
            // Retrofit hands callbacks to the main looper only on the device's VM, which it tells by name.
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            Class.forName("retrofit2.Platform")
            System.setProperty("java.vm.name", vm)
        }

        // Each test creates the application again, and its onCreate sets Picasso's process-wide instance.
        // FileProvider keeps the roots it read, under the files dir of the test that first asked.
        // The in-memory store would outlive the test, where the device's next install starts empty.
        // ViewModelProviders keeps the factory of the first application, with that application in it.
        override fun afterTest(method: Method) {
            try {
                settle()
            } finally {
                (Realm::class.java.getDeclaredField("STORES").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
                Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
                (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            }
        }
    }

    class DeviceKeyStoreProvider : Provider(NAME, "1.0", "in-memory device key store") {
        init {
            put("KeyStore.$NAME", DeviceKeyStore::class.java.name)
            put("KeyGenerator.AES", DeviceAesKeyGenerator::class.java.name)
        }
    }

    class DeviceKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    /** Generates AES keys into the store under the alias of the Android KeyGenParameterSpec. */
    class DeviceAesKeyGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec, read by name: it lives in the sandbox.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }

        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            keys[alias] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = HashMap<String, Key>()
    }
}
