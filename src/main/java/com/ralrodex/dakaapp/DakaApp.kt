package com.ralrodex.dakaapp

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/**
 * 图牛工具自定义 Application。
 * 作用：强制 displayMetrics / fontScale 回到 FixedScale 给出的值，
 * 不跟系统设置（字体大小、屏幕缩放）走。
 */
class DakaApp : Application() {

    override fun attachBaseContext(base: Context) {
        // 复制 base 的配置，按 FixedScale 覆盖后 createConfigurationContext 得到新 Context，
        // 之后走该 Context 的资源读取都使用新 metrics。
        val cfg = Configuration(base.resources.configuration)
        // FixedScale must adjust cfg before createConfigurationContext, because the new Context
        // takes the configuration as it is at that call.
        FixedScale.applyTo(cfg, base.resources.displayMetrics)
        super.attachBaseContext(base.createConfigurationContext(cfg))
    }

    // 兜底：密度或字体缩放与预期不符时，直接更新当前 Resources 的配置。
    override fun getResources(): Resources {
        val res = super.getResources()
        // Any exception is swallowed, so callers still get the resources, just unadjusted.
        try {
            val dm = res.displayMetrics
            val cfg = res.configuration
            // Only updates when density or font scale differ, so repeated getResources calls skip
            // updateConfiguration.
            if (dm.densityDpi != FixedScale.dpiFor(dm) || cfg.fontScale != 1f) {
                val newCfg = Configuration(cfg)
                FixedScale.applyTo(newCfg, dm)
                res.updateConfiguration(newCfg, dm)
            }
        } catch (_: Exception) {}
        return res
    }
}
