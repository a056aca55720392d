/*
 * Compares the installed version code with a latest and a minimum version, and can download and
 * install a new APK. Builder gathers the settings and copies them into an AppUpdater. checkUpdate
 * then reports a status to UpdateCallback, after which the caller may call download. download
 * queues the file with the system DownloadManager and polls it every 200 ms through
 * DownloadHandler. The handler forwards percentages to DownloadListener and opens the package
 * installer once the downloaded bytes reach the total.
 */
package com.solleza.fresh.mall.common

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.v4.content.FileProvider
import com.solleza.common.utils.ToastUtil
import java.io.File
import java.lang.ref.WeakReference

class AppUpdater(
        private val context: Context
) {

    /**
     * Only the context travels through this constructor; Builder.build assigns the other fields
     * afterwards.
     */
    private constructor(builder: Builder) : this(builder.context)

    /**
     * Read from the package info on every checkUpdate call, so it is 0 until the first check.
     */
    private var currentVersion: Int = 0

    var latestVersion: Int = 0
    var minVersion: Int = 0
    var forceUpdate = false
    var listener: UpdateCallback? = null
    var downloadListener: DownloadListener? = null
    var downloadId: Long = 0

    var url: String = ""
    var directory: String = ""
    var fileName: String = "solleza.apk"
    var changelog: String = ""
    var versionText: String = ""
    var title = ""
    var description = ""

    companion object {

    }

    interface DownloadListener {

        fun onProgress(progress: Int)

        fun onComplete()

    }

    interface UpdateCallback {

        fun onResult(status: Int, updater: AppUpdater)

    }

    /**
     * Runs on the Looper of the thread that created it, so download must be called on a thread
     * that has one. Each message carries size, total and status keys filled in by the poll
     * Runnable.
     */
    class DownloadHandler(
            activity: Activity,
            private val apkFile: File,
            private val pollTask: Runnable,
            private val listener: DownloadListener?
    ) : Handler() {

        /**
         * Held weakly so that pending polls do not keep a finished Activity alive; get may return
         * null.
         */
        private val activityRef: WeakReference<Activity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            val curSize = msg.data.getInt("size")
            val totalSize = msg.data.getInt("total")
            // A total of -1 means the size is not yet known, so that case falls through to the
            // progress path instead.
            if (curSize >= totalSize && totalSize != -1) {//下载完成
                if (curSize >= totalSize) {
                    listener?.onProgress(100)
                    listener?.onComplete()
                    val install = Intent(Intent.ACTION_VIEW)
                    install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        install.setDataAndType(FileProvider.getUriForFile(activity, "com.solleza.fresh.mall.fileprovider", apkFile), "application/vnd.android.package-archive")
                    } else {
                        install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
                    }
                    activity?.startActivity(install)
                    // After the installer is started, the app process ends so the new package can
                    // replace it.
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
                return
            }
            // A failed download returns without reposting pollTask, which stops the polling loop.
            if (msg.data.getInt("status") == DownloadManager.STATUS_FAILED) {
                return
            }
            // Integer percent, for example 2500000 of 10000000 bytes gives 25.
            listener?.onProgress(curSize * 100 / totalSize)
            // Re-queues the query; together with the completion and failure returns above, this
            // makes the poll loop.
            postDelayed(pollTask, 200)
        }
    }

    fun checkUpdate() {
        // Silently does nothing unless a latest version, a URL and a callback were all set.
        if (latestVersion == 0 || url.isEmpty() || listener == null) {
            return
        }
        val packageInfo = ToastUtil.getPackageInfo(context)
        currentVersion = packageInfo.versionCode
        // Status 2 means the installed build is below the minimum, for example current 2 with
        // minimum 3.
        if (minVersion >= 0 && currentVersion < minVersion) {
            listener?.onResult(2, this)
        } else {
            // Otherwise, status 1 only when current is below latest (current 5, latest 7 gives 1);
            // equal or newer gives 0.
            val status = when {
                minVersion > currentVersion -> 0
                latestVersion < currentVersion -> 0
                else -> when (currentVersion) {
                    latestVersion -> 0
                    else -> 1
                }
            }
            listener?.onResult(status, this)
        }
    }

    fun download() {
        // The APK always goes to the download folder of external storage, replacing any earlier
        // file with the same name.
        val downloadPath = Environment.getExternalStorageDirectory().toString() + "/download"
        val downloadDir = File(downloadPath)
        if (!downloadDir.exists())
            downloadDir.mkdirs()
        val savePath = File(downloadDir, fileName)
        if (savePath.exists()) {
            savePath.delete()
        }
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        request.setDestinationUri(Uri.fromFile(savePath))
                .setTitle(title)
                .setDescription(description)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The returned id is kept on the updater and used as the only filter of the progress
        // query.
        downloadId = manager.enqueue(request)
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        var handler: DownloadHandler? = null
        // Each run reads the current byte counts and status for the queued id and posts them to
        // the handler. It reads handler through the captured variable, which is set just below
        // before the first run.
        val poll = object : Runnable {
            override fun run() {
                val cursor = manager.query(query)
                while (cursor.moveToNext()) {
                    val size = cursor.getString(cursor.getColumnIndex(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalSize = cursor.getString(cursor.getColumnIndex(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val msg = Message.obtain()
                    val bundle = Bundle()
                    bundle.putInt("size", Integer.parseInt(size))
                    bundle.putInt("total", Integer.parseInt(totalSize))
                    bundle.putInt("status", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)))
                    msg.data = bundle
                    handler?.sendMessage(msg)
                }
                cursor.close()
            }
        }
        // The context must be an Activity, or this cast throws.
        handler = AppUpdater.DownloadHandler(context as Activity, savePath, poll, downloadListener)
        // Starts the first poll right away; later polls are scheduled by DownloadHandler.
        handler.post(poll)
    }

    /**
     * Fluent setters that each return the builder. Fields that are never set keep the defaults
     * below, including the title and description shown in the download notification.
     */
    class Builder(
            internal val context: Context
    ) {

        private var url: String = ""
        private var directory: String = "download"
        private var fileName: String = "solleza.apk"
        private var latestVersion: Int = 0
        private var minVersion: Int = 0
        private var changelog: String = ""
        private var versionText: String = ""
        private var forceUpdate = false
        private var title = "更新"
        private var description = "应用新版本下载"

        private var callback: UpdateCallback? = null
        private var downloadListener: DownloadListener? = null

        fun setMinVersion(ver: Int): Builder {
            this.minVersion = ver
            return this
        }

        fun setCallback(callback: UpdateCallback): Builder {
            this.callback = callback
            return this
        }

        fun setUrl(url: String): Builder {
            this.url = url
            return this
        }

        fun setTitleAndDescription(title: String, description: String): Builder {
            this.title = title
            this.description = description
            return this
        }

        fun setForceUpdate(force: Boolean): Builder {
            this.forceUpdate = force
            return this
        }

        fun setLatestVersion(version: Int): Builder {
            this.latestVersion = version
            return this
        }

        /**
         * Copies the gathered values onto a new updater, which then holds its own copy of each
         * setting.
         */
        fun build(): AppUpdater {
            val updater = AppUpdater(this)
            updater.url = url
            updater.forceUpdate = forceUpdate
            updater.minVersion = minVersion
            updater.latestVersion = latestVersion
            updater.listener = callback
            updater.downloadListener = downloadListener
            updater.directory = directory
            updater.title = title
            updater.description = description
            return updater
        }

    }

}
