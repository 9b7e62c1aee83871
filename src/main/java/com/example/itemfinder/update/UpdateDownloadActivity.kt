/*
 * Entry of the silent-update notification: starts the update download (or the installer when the
 * version is already downloaded) through AppUpdateInstaller and closes; when no in-app download
 * can start it opens the download URL in the browser. It shows no screen of its own.
 */
package com.example.itemfinder.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.example.itemfinder.R
import com.example.itemfinder.network.VersionCheckResponse
import com.google.gson.Gson

class UpdateDownloadActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = intent.getStringExtra(EXTRA_INFO)
            ?.let { runCatching { Gson().fromJson(it, VersionCheckResponse::class.java) }.getOrNull() }
        if (info != null && savedInstanceState == null) {
            when (AppUpdateInstaller.start(this, info)) {
                is AppUpdateInstaller.StartResult.Downloading ->
                    Toast.makeText(applicationContext, R.string.update_download_started, Toast.LENGTH_LONG).show()
                AppUpdateInstaller.StartResult.Installing -> Unit
                AppUpdateInstaller.StartResult.Failed -> AppUpdateChecker.openDownload(this, info.downloadUrl)
            }
        }
        finish()
    }

    companion object {
        private const val EXTRA_INFO = "update_info"

        fun intent(context: Context, info: VersionCheckResponse): Intent =
            Intent(context, UpdateDownloadActivity::class.java)
                .putExtra(EXTRA_INFO, Gson().toJson(info))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
