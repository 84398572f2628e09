package com.ralrodex.dakaapp

/** 本地提醒条目。 */
data class ReminderItem(
    val id: String,
    val group: String,     // 所属用户组
    val title: String,
    val body: String,
    val due: Long,
    val repeatMin: Int,    // 间隔分钟；0 = 只提醒一次，到期即删除
    val url: String,
    val next: Long,
    val sound: String = "" // 铃声名
)
