/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the APK into the
 * cache directory, checks its package name and signers against the installed app, and hands it to
 * the system installer. checkAndInstall runs the whole chain on one new background thread in a
 * fixed order: fetch metadata, compare version codes, download, verify, launch. Each step reports
 * progress through onState as a State. Any exception ends the chain and is reported as a final
 * done state carrying its message.
 */
package pro.lorvifen.vpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * onState is invoked on the worker thread started by checkAndInstall, so a caller that touches UI
 * must switch threads itself.
 */
class UpdateManager(
    private val context: Context,
    private val onState: (State) -> Unit
) {
    /**
     * progressPercent is null when no percentage is known, and done marks the last state of a run.
     */
    data class State(
        val status: String,
        val progressPercent: Int? = null,
        val done: Boolean = false
    )

    /**
     * The 60-second read timeout bounds each wait for data on the socket, not the whole download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun emit(status: String, percent: Int? = null, done: Boolean = false) {
        onState(State(status = status, progressPercent = percent, done = done))
    }

    fun checkAndInstall() {
        Thread {
            runCatching {
                emit("Получение информации о последнем обновлении...", percent = 0)
                val latest = fetchUpdateInfo()
                val current = currentVersionCode()
                // An equal version code counts as no update, so the installed build is never
                // offered again.
                if (latest.versionCode <= current) {
                    emit("Обновлений не найдено", done = true)
                    // This leaves the thread body normally, so onFailure is not run.
                    return@Thread
                }

                emit("Найдено обновление ${latest.versionName}, начинаю загрузку...", percent = 0)
                // With total 2,000,000 and 500,000 bytes read, percent is 25. The callback fires
                // once per chunk read, so onState can be called many times.
                val apkFile = downloadApk(latest.apkUrl) { bytes, total ->
                    if (total > 0L) {
                        val percent = ((bytes * 100L) / total).toInt().coerceIn(0, 100)
                        emit("Скачивание APK: $percent%", percent = percent)
                    } else {
                        emit("Скачивание APK...", percent = null)
                    }
                }

                // Verification comes before launch, so a wrong package or signer throws and never
                // reaches the installer.
                verifyApk(apkFile)
                emit("APK загружен, запуск установки...", percent = 100)
                launchInstaller(apkFile)
                emit("Установка запущена", percent = 100, done = true)
            }.onFailure {
                emit("Ошибка обновления: ${it.message ?: "unknown"}", done = true)
            }
        }.start()
    }

    private fun fetchUpdateInfo(): UpdateInfo {
        val req = Request.Builder()
            .url(BuildConfig.UPDATE_JSON_URL)
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("update metadata http ${resp.code}")
            // A non-2xx response throws, and getInt and getString throw on missing keys; either
            // becomes the error state.
            val body = resp.body?.string() ?: throw IllegalStateException("empty update metadata")
            val json = JSONObject(body)
            return UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl")
            )
        }
    }

    private fun currentVersionCode(): Int {
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        // toInt keeps only the low 32 bits of the long version code.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    }

    private fun downloadApk(url: String, onProgress: (bytes: Long, total: Long) -> Unit): File {
        val req = Request.Builder().url(url).build()
        // A fixed file name means each download overwrites the previous one.
        val target = File(context.cacheDir, "app-update.apk")
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("apk download http ${resp.code}")
            val body = resp.body ?: throw IllegalStateException("empty apk body")
            // contentLength is -1 when the length is unknown, and coercing it to 0 tells the
            // progress callback there is no total.
            val total = body.contentLength().coerceAtLeast(0L)
            var downloaded = 0L
            FileOutputStream(target).use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buf)
                        // The loop stops when read returns -1 at end of stream.
                        if (read <= 0) break
                        out.write(buf, 0, read)
                        downloaded += read
                        onProgress(downloaded, total)
                    }
                }
            }
        }
        return target
    }

    @Suppress("DEPRECATION")
    private fun verifyApk(apk: File) {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: throw IllegalStateException("apk cannot be parsed")
        if (archive.packageName != context.packageName) throw IllegalStateException("apk package mismatch")
        val installed = pm.getPackageInfo(context.packageName, flags)
        val expected: Set<Signature>
        val actual: Set<Signature>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val installedSigning = installed.signingInfo ?: throw IllegalStateException("app signature unavailable")
            val archiveSigning = archive.signingInfo ?: throw IllegalStateException("apk is not signed")
            // On API 28 and later, actual merges the current signers with the signing certificate
            // history. An APK signed with a rotated key whose lineage includes the installed
            // certificate still passes.
            expected = installedSigning.apkContentsSigners.orEmpty().toSet()
            actual = archiveSigning.apkContentsSigners.orEmpty().toSet() +
                archiveSigning.signingCertificateHistory.orEmpty().toSet()
        } else {
            expected = installed.signatures.orEmpty().toSet()
            actual = archive.signatures.orEmpty().toSet()
        }
        // An empty expected set fails instead of letting containsAll pass vacuously. The file is
        // deleted only on this mismatch, not when parsing or the package check fails.
        if (expected.isEmpty() || !actual.containsAll(expected)) {
            apk.delete()
            throw IllegalStateException("apk signature mismatch")
        }
    }

    private fun launchInstaller(apk: File) {
        // getUriForFile throws unless a provider with this authority is configured to cover the
        // cache directory.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because context need not be an Activity. The read grant lets the
            // installer open the content URI.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            throw IllegalStateException("package installer not found")
        }
    }

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String
    )
}
