package com.ralrodex.dakaapp

/**
 * 基础配置
 */
object Config {

    /** App 显示名称 */
    const val APP_NAME = "图牛工具"

    /** 拍照相册文件夹名 */
    const val ALBUM_DIR = "图牛"

    /** 默认打开的网页 */
    const val WEB_URL = "https://www.sample-host.example/"

    /**
     * UA 后缀（用于服务器识别 App 内浏览）。
     */
    const val UA_SUFFIX = " TnBrowser/1.0"

    /** 实际使用的 UA */
    fun userAgent(): String {
        return "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) " +
               "Chrome/120.0.0.0 Mobile Safari/537.36" + UA_SUFFIX
    }
}
