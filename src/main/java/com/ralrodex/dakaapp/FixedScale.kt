package com.ralrodex.dakaapp

import android.content.res.Configuration
import android.util.DisplayMetrics

/**
 * 固定缩放：界面大小不随系统字体大小和显示大小设置变化。
 *
 *   1. fontScale 强制为 1f，densityDpi 由像素短边推算，不跟随系统设置。
 *   2. screenWidthDp / screenHeightDp / smallestScreenWidthDp 用该 density 由像素尺寸算出。
 *
 * CSS_WIDTH 是设计稿宽度（CSS px），短边像素按此宽度换算出 densityDpi。
 */
object FixedScale {
    const val CSS_WIDTH = 360f

    /** 由实际像素参数算出稳定的 densityDpi（带上下限，防止极端值）。 */
    fun dpiFor(dm: DisplayMetrics): Int {
        val shortPx = minOf(
            dm.widthPixels.coerceAtLeast(1),
            dm.heightPixels.coerceAtLeast(1)
        )
        // Sizes the short side to CSS_WIDTH dp. Example: 1080 px gives round(1080*160/360) = 480
        // dpi.
        val dpi = Math.round(shortPx * DisplayMetrics.DENSITY_DEFAULT / CSS_WIDTH)
        // 限制在 120 ~ 640 之间
        return dpi.coerceIn(DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_XXXHIGH)
    }

    /**
     * 写入固定的字体缩放、densityDpi 和屏幕 dp 尺寸。
     * dp = 像素 / density，density 由 dpiFor 得出。
     */
    fun applyTo(cfg: Configuration, dm: DisplayMetrics) {
        val w = dm.widthPixels.coerceAtLeast(1)
        val h = dm.heightPixels.coerceAtLeast(1)

        // 字体固定：系统“字体大小”设置不影响页面文字
        cfg.fontScale = 1.0f
        val dpi = dpiFor(dm)
        cfg.densityDpi = dpi

        val density = dpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
        val shortPx = minOf(w, h)
        val longPx = maxOf(w, h)
        // A square screen counts as portrait.
        val portrait = w <= h

        // 按横竖屏把像素短边/长边换算为 dp
        cfg.screenWidthDp = ((if (portrait) shortPx else longPx) / density).toInt()
        cfg.screenHeightDp = ((if (portrait) longPx else shortPx) / density).toInt()
        // Stays about 360 unless the dpi was clamped. Example: 1080 px at density 3.0 gives 360
        // dp.
        cfg.smallestScreenWidthDp = (shortPx / density).toInt()
    }
}
