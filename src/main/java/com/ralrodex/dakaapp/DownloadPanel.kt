/*
 * Shows download progress in a card pinned to the bottom of the activity's content view, wrapped
 * in a full-screen overlay that is built once in init. [start] resets the card, slides it in and
 * creates a Downloader whose listener callbacks write filename, percent, size and speed into the
 * card's views. The running flag and the downloader reference are the shared state: start refuses
 * while running is true. The close button, [cancelCurrent], onCompleted, onFailed and onCancelled
 * each clear that state. On completion the saved Uri is kept so the open button can hand it to
 * another app.
 */
package com.ralrodex.dakaapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/**
 * 内置下载进度板。
 *
 * 进入：[start]。
 * 形态：贴底卡片（带关闭 ✕ / 打开文件 按钮） + 进度在卡片内；
 *      完成后 ✕ 关闭卡片、「打开文件」把文件交给系统应用打开；
 *      失败 ✕ 关闭卡片。
 * 同一时间只允许 1 个任务 —— 后启动的会被拒绝并提示。
 * 实际下载走 [Downloader]。
 */
class DownloadPanel(private val activity: Activity) {

    /**
     * Every view is assigned in init before any public method can run, so lateinit access here
     * cannot fail.
     */
    private lateinit var overlay: FrameLayout
    private lateinit var card: View
    private lateinit var tvName: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvPercent: TextView
    private lateinit var tvSize: TextView
    private lateinit var tvSpeed: TextView
    private lateinit var tvIcon: TextView
    private lateinit var tvClose: TextView     // 关闭按钮「✕」
    private lateinit var tvOpen: TextView      // 完成时显示的「打开文件」
    private lateinit var bar: ProgressBar

    /**
     * Non-null only while a task is active; each path that ends a task, whether it succeeds, fails
     * or is cancelled, sets it back to null.
     */
    private var downloader: Downloader? = null
    private var running = false
    /**
     * Set only by onCompleted and read by openSavedFile; start resets it so an older file is never
     * opened for a new task.
     */
    private var savedUri: Uri? = null
    /**
     * Passed to the Downloader and reused as the type of the ACTION_VIEW intent.
     */
    private var savedMime = "application/octet-stream"

    /** 是否正在下载 */
    val isRunning: Boolean get() = running

    init {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)

        overlay = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // The overlay is neither clickable nor focusable, so it does not consume touches and
            // the page outside the card stays usable.
            isClickable = false
            isFocusable = false
        }

        // Passing overlay as the parent without attaching it lets the layout's root params be
        // resolved; they are then replaced by lp below.
        card = LayoutInflater.from(activity)
            .inflate(R.layout.view_download_panel, overlay, false)

        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        // Margins are pixel values, e.g. dp(12) at density 2.0 gives 24 px on each side.
        val m = dp(12)
        lp.setMargins(m, 0, m, dp(16))
        card.layoutParams = lp
        overlay.addView(card)
        // The overlay starts hidden, and show() makes it visible.
        overlay.visibility = View.GONE

        content.addView(overlay)

        tvName = card.findViewById(R.id.dlName)
        tvStatus = card.findViewById(R.id.dlStatus)
        tvPercent = card.findViewById(R.id.dlPercent)
        tvSize = card.findViewById(R.id.dlSize)
        tvSpeed = card.findViewById(R.id.dlSpeed)
        tvIcon = card.findViewById(R.id.dlIcon)
        tvClose = card.findViewById(R.id.dlClose)
        tvOpen = card.findViewById(R.id.dlOpen)
        bar = card.findViewById(R.id.dlBar)

        // 关闭：进行中=取消下载并收起；完成/失败=收起
        tvClose.setOnClickListener {
            // While a task is running, the close button cancels the download as well as hiding the
            // card; otherwise it only hides the finished or failed card.
            if (running) {
                downloader?.cancel()
                downloader = null
                running = false
                hide()
            } else {
                hide()
            }
        }
        // 完成后打开文件
        tvOpen.setOnClickListener { openSavedFile() }
    }

    /** 取消当前正在进行的下载并收起板 */
    fun cancelCurrent() {
        // Safe to call with no task active; the panel is still hidden.
        if (downloader != null) {
            downloader?.cancel()
            downloader = null
        }
        running = false
        hide()
    }

    /** 开始下载；已有任务时拒绝并提示 */
    fun start(url: String, mime: String, dispositionName: String?) {
        if (running) {
            toast("已有下载任务，请等它完成或点 ✕ 取消")
            return
        }
        savedUri = null
        // A blank mime falls back to a guess from the URL.
        savedMime = mime.ifBlank { Downloader.guessMime(url) }
        running = true

        // 重置卡片
        tvIcon.text = "↓"
        tvName.text = dispositionName ?: url.substringAfterLast('/').substringBefore('?')
        tvStatus.text = "正在连接..."
        tvPercent.text = "0%"
        tvSize.text = ""
        tvSpeed.text = ""
        tvOpen.visibility = View.GONE
        tvClose.text = "✕"
        tvClose.visibility = View.VISIBLE
        bar.isIndeterminate = false
        bar.progress = 0

        show()

        downloader = Downloader(activity, url, savedMime, dispositionName, object : Downloader.Listener {
            override fun onStarted(fileName: String, totalBytes: Long) {
                tvName.text = fileName
                tvStatus.text = "正在下载..."
                // A non-positive total means the length is unknown, so the bar switches to
                // indeterminate.
                if (totalBytes > 0) {
                    tvSize.text = "0 B / ${formatSize(totalBytes)}"
                } else {
                    tvSize.text = "正在接收数据..."
                    bar.isIndeterminate = true
                }
            }

            override fun onProgress(doneBytes: Long, totalBytes: Long, speedBytesPerSec: Long) {
                if (totalBytes > 0) {
                    if (bar.isIndeterminate) bar.isIndeterminate = false
                    // The percent is computed in Long before narrowing, e.g. 512 of 2048 gives
                    // 51200/2048 = 25; coerceIn caps it if done exceeds total.
                    val p = (doneBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                    bar.progress = p
                    tvPercent.text = "$p%"
                    tvSize.text = "${formatSize(doneBytes)} / ${formatSize(totalBytes)}"
                } else {
                    tvPercent.text = "--"
                    tvSize.text = "已下载 ${formatSize(doneBytes)}"
                }
                tvSpeed.text = if (speedBytesPerSec > 0) formatSize(speedBytesPerSec) + "/s" else ""
            }

            // Clearing running lets a new start proceed, while the card stays visible until ✕ is
            // tapped.
            override fun onCompleted(fileName: String, uri: Uri?, savedPath: String) {
                running = false
                downloader = null
                savedUri = uri
                tvName.text = fileName
                tvIcon.text = "✓"
                tvStatus.text = "已保存到「$savedPath」"
                tvPercent.text = "100%"
                bar.isIndeterminate = false
                bar.progress = 100
                tvSpeed.text = ""
                tvClose.text = "✕"
                // The open button appears only when a Uri exists, since openSavedFile needs one.
                if (uri != null) tvOpen.visibility = View.VISIBLE
            }

            // A failed task keeps the card on screen with the message until ✕ is tapped.
            override fun onFailed(message: String) {
                running = false
                downloader = null
                tvIcon.text = "⚠"
                tvStatus.text = message
                tvPercent.text = "--"
                tvSpeed.text = ""
                bar.isIndeterminate = false
                bar.progress = 0
                tvOpen.visibility = View.GONE
            }

            override fun onCancelled() {
                // 用户取消：直接收起卡片，不留痕
                running = false
                downloader = null
                hide()
            }
        })
        downloader?.start()
    }

    private fun openSavedFile() {
        val uri = savedUri ?: return
        try {
            val open = Intent(Intent.ACTION_VIEW)
            open.setDataAndType(uri, savedMime)
            // The read grant lets the receiving app read a content Uri, and NEW_TASK lets it start
            // in its own task.
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(open)
        } catch (e: Exception) {
            toast("没有可打开该文件的应用")
        }
    }

    private fun show() {
        // overlay 已从父视图摘掉时才重新挂回内容区
        if (overlay.parent == null) {
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            content?.addView(overlay)
        }
        overlay.visibility = View.VISIBLE
        // Cancelling a pending hide animation stops its end action from setting GONE after the
        // card is shown again.
        card.animate().cancel()
        card.translationY = dp(90).toFloat()
        card.alpha = 0f
        card.animate().translationY(0f).alpha(1f).setDuration(220).start()
    }

    private fun hide() {
        card.animate().cancel()
        card.animate()
            .translationY(dp(90).toFloat())
            .alpha(0f)
            .setDuration(180)
            .withEndAction { overlay.visibility = View.GONE }
            .start()
    }

    private fun dp(v: Int): Int {
        val d = activity.resources.displayMetrics.density
        // Rounds to the nearest pixel, e.g. 12 × 2.625 = 31.5 + 0.5 gives 32.
        return (v * d + 0.5f).toInt()
    }

    private fun toast(msg: String) {
        // Posting to the UI thread lets this be called from any thread.
        activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        /** 字节数 -> 易读文件大小（B / KB / MB / GB） */
        fun formatSize(bytes: Long): String {
            // Example outputs: 1023 gives "1023 B", 1536 gives "1.5 KB" and 5·1024³ gives "5.00
            // GB". Locale.US keeps '.' as the decimal separator.
            if (bytes < 1024L) return "$bytes B"
            val kb = bytes / 1024.0
            if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb)
            val mb = kb / 1024.0
            if (mb < 1024) return String.format(Locale.US, "%.1f MB", mb)
            val gb = mb / 1024.0
            return String.format(Locale.US, "%.2f GB", gb)
        }
    }
}
