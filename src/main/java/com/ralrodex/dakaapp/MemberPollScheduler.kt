/*
 * Keeps the periodic member poll registered through MemberPollJob. When MemberPoller has no
 * recorded poll time, it also runs one poll on a background thread and then registers the job
 * again.
 */
package com.ralrodex.dakaapp

import android.content.Context

/** 会员轮询调度入口：周期任务交给 MemberPollJob。 */
object MemberPollScheduler {
    /**
     * 确保周期轮询任务已排期；若从未轮询过，另起线程立即补跑一次。
     * delayMs 当前未使用。
     */
    fun schedule(ctx: Context, delayMs: Long) {
        MemberPollJob.schedule(ctx)
        if (MemberPoller.lastPoll(ctx) <= 0L) {
            Thread {
                try {
                    MemberPoller.poll(ctx)
                } catch (_: Exception) {
                }
                // 补跑后再确认一次周期任务。
                MemberPollJob.schedule(ctx)
            }.start()
        }
    }

    /** 确保周期任务在跑。 */
    fun next(ctx: Context) {
        MemberPollJob.schedule(ctx)
    }
}
