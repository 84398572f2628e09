/*
 * Runs one member poll each time JobScheduler starts the job, on a plain thread, then asks
 * MemberPollScheduler for the next run and reports the job finished with no retry. The companion
 * registers a periodic job at the platform's minimum interval that needs any network.
 */
package com.ralrodex.dakaapp

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/** 会员轮询周期任务：后台线程跑一次 MemberPoller，再确认排期。 */
class MemberPollJob : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        Thread {
            try {
                MemberPoller.poll(this)
            } catch (_: Exception) {
            }
            // Reached even when the poll threw an Exception, so one failed poll still lets the
            // chain continue.
            MemberPollScheduler.next(this)
            jobFinished(params, false)
        }.start()
        // True means work goes on in the thread until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true

    companion object {
        private const val JOB_ID = 9201

        /** 确保周期轮询任务已排期（已排期则不动）。 */
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            // Leaving a pending job alone keeps its period from being reset on every call.
            if (js.getPendingJob(JOB_ID) != null) return
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(ctx, MemberPollJob::class.java))
                    .setPeriodic(JobInfo.getMinPeriodMillis())
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            )
        }
    }
}
