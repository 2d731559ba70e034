/*
 * Keeps a locally stored AdCore script current: a HEAD request reads the remote Last-Modified
 * date, and the file is downloaded only when that date is newer than the stored one.
 * checkForUpdate starts the chain. Its callback parses the header into lastModified, compares it
 * with AdCoreStorage's stored date and calls downloadAdCore. The download callback saves the body
 * and then stores that same lastModified value. Context and RemoteLog are held weakly, so either
 * callback may find them gone; it then closes the response and stops.
 */
package tv.teads.sdk.android.infeed

import android.content.Context
import android.text.TextUtils
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import sdk.reporting.core.Logger
import sdk.reporting.core.RemoteLog
import tv.teads.network.NetworkCall
import tv.teads.network.NetworkCallback
import tv.teads.network.NetworkFactory
import tv.teads.network.NetworkResponse
import tv.teads.sdk.android.engine.web.adServices.AdServicesManager
import tv.teads.sdk.android.infeed.core.jsRecoverer.AdCoreStorage

class AdCoreUpdater(adContext: Context, remoteLog: RemoteLog) {

    private val tag: String = "AdCoreUpdater"
    /**
     * Remote file date in whole seconds. The HEAD callback writes it and the download callback
     * reads it to record the stored date; a failed parse leaves it null.
     */
    private var lastModified: Long? = -1
    private val contextRef: WeakReference<Context> = WeakReference(adContext)
    private val remoteLogRef: WeakReference<RemoteLog> = WeakReference(remoteLog)

    private val networkFactory = NetworkFactory()
    /**
     * One client serves both requests, and each step sets its own timeout on it before enqueuing,
     * so this 2 s value is replaced by the 15 s download timeout.
     */
    private val networkClient = networkFactory.createNetworkClient()

    private var headCall: NetworkCall? = null
    private var downloadCall: NetworkCall? = null

    fun checkForUpdate() {

        networkClient?.setTimeout(2000, TimeUnit.MILLISECONDS)

        val requestBuilder = networkFactory.createNetworkRequestBuilder()
        requestBuilder.url("https://sdk-assets.adsdk.example/adcore.js.br")
        requestBuilder.head()
        headCall = networkClient?.newCall(requestBuilder.build())

        headCall?.enqueue(object : NetworkCallback {
            override fun onFailure(call: NetworkCall?, e: Exception) {
                this@AdCoreUpdater.remoteLogRef.get()
                    ?.reportException(Exception("Unable to fetch the AdCore file HEAD, " + e.message))
            }

            override fun onResponse(call: NetworkCall, response: NetworkResponse) {

                if (!response.isSuccessful) {
                    this@AdCoreUpdater.remoteLogRef.get()?.reportException(
                        Exception(
                            "Unable to fetch the AdCore file HEAD, response not successful: code " + response.code()
                        )
                    )
                    response.body().close()
                    return
                }
                val context = this@AdCoreUpdater.contextRef.get()

                if (context == null) {
                    this@AdCoreUpdater.remoteLogRef.get()
                        ?.reportException(Exception("Fetching Adcore file: Context null after GET request"))
                    response.body().close()
                    return
                }

                val lastModifiedString = response.header("Last-Modified")
                if (TextUtils.isEmpty(lastModifiedString)) {
                    Logger.warn(this@AdCoreUpdater.tag, "Empty date header")
                    response.body().close()
                    return
                }
                this@AdCoreUpdater.lastModified = this@AdCoreUpdater.parseDateHeader(lastModifiedString)
                val dateAdCore =
                    this@AdCoreUpdater.lastModified ?: run { response.body().close(); throw NullPointerException() }
                // Only a strictly newer date triggers a download; an equal date counts as up to
                // date.
                if (dateAdCore > AdCoreStorage.getAdCoreDate(context)) {
                    this@AdCoreUpdater.downloadAdCore()
                } else {
                    Logger.debug(this@AdCoreUpdater.tag, "Adcore up to date.")
                }

                response.body().close()
            }
        })
    }

    private fun downloadAdCore() {
        networkClient?.setTimeout(15000, TimeUnit.MILLISECONDS)
        val requestBuilder = networkFactory.createNetworkRequestBuilder()
        requestBuilder.url("https://sdk-assets.adsdk.example/adcore.js.br")

        // The first entry of sAdvertisingId, if there is one, is sent as the popId header; a null
        // or empty list sends no header.
        val popIds = AdServicesManager.sAdvertisingId
        popIds?.let {
            if (popIds.isNotEmpty()) {
                requestBuilder.header("popId", popIds[0].toString())
            }
        }
        downloadCall = networkClient?.newCall(requestBuilder.build())
        val startDate = Date().time
        downloadCall?.enqueue(object : NetworkCallback {
            override fun onFailure(call: NetworkCall?, e: Exception) {
                this@AdCoreUpdater.remoteLogRef.get()
                    ?.reportException(Exception("Unable to fetch the Adcore file, " + e.message))
            }

            override fun onResponse(call: NetworkCall?, response: NetworkResponse) {
                val context = contextRef.get()
                if (context == null) {
                    remoteLogRef.get()
                        ?.reportException(Exception("Fetching Adcore file: Context null after GET request"))
                    response.body().close()
                    return
                }
                // Unlike the HEAD callback, this one checks the context before the status. Either
                // failure closes the body and stores nothing.
                if (!response.isSuccessful) {
                    remoteLogRef.get()?.reportException(
                        Exception(
                            "Unable to fetch the Adcore file, response not successful: code " + response.code()
                        )
                    )
                    response.body().close()
                    return
                }
                val stream = response.body().byteStream()
                // finally closes the body even if saveAdCore throws. The date is stored only after
                // a successful save, so a failed save keeps the old date and a later check still
                // sees the remote file as newer.
                try {
                    AdCoreStorage.saveAdCore(context, stream)
                } finally {
                    response.body().close()
                }
                val dateAdCore = lastModified ?: throw NullPointerException()
                AdCoreStorage.saveAdCoreDate(context, dateAdCore)

                // Wall-clock milliseconds from enqueue to after saving; for example, a start of
                // 1000 and an end of 3500 report "2500".
                remoteLogRef.get()?.reportMetric(
                    "downloadAdCore",
                    "tm",
                    (Date().time - startDate).toString()
                )
                Logger.info(tag, "Adcore updated.")
            }
        })
    }

    private fun parseDateHeader(dateHeader: String?): Long? {
        val timeInS: Long?
        try {
            // A fresh formatter with Locale.US and GMT makes the English day and month names in
            // the header parse the same way on any device locale.
            val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            val dateAdCore = sdf.parse(dateHeader)
            // Milliseconds are truncated to whole seconds, so 1500 ms becomes 1.
            timeInS = dateAdCore.time / 1000
        } catch (e: ParseException) {
            remoteLogRef.get()
                ?.reportException(Exception("Fail to parse Last-Modified date: " + e.message))
            // On failure the error is reported and null is returned, which leaves lastModified
            // null in the HEAD callback.
            return null
        }

        return timeInS
    }

    companion object
}
