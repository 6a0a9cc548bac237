/*
 * Turns network availability into a listener callback. start registers a receiver for an
 * app-defined broadcast and schedules a JobScheduler job that requires any network, so the system
 * runs NetworkJob once connectivity exists. NetworkJob sends that broadcast, and the receiver
 * passes it on to the stored listener. stop cancels the job by its fixed id and unregisters the
 * receiver.
 */
package com.drareza.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import timber.log.Timber

class NetworkService(val context: Context) : INetworkService {
    companion object {
        /**
         * Set only by createInstance; if getInstance is called first, it throws because this
         * lateinit property is still unset.
         */
        lateinit var networkServiceInstance: NetworkService

        fun createInstance(context: Context) {
            networkServiceInstance = NetworkService(context)
        }

        fun getInstance() = networkServiceInstance
        val JOBSERVICE_ID = 1001
        val BROADCAST_INTENT_NETWORKING = "BROADCAST_INTENT_NETWORKING"
    }

    val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    class NetworkJob : JobService() {
        override fun onStartJob(job: JobParameters): Boolean {
            Timber.i("[NetworkService::onStartJob]")
            sendBroadcast(Intent(BROADCAST_INTENT_NETWORKING))
            // Passing true asks the scheduler to reschedule the job, so it can run again.
            jobFinished(job, true)
            return false
        }

        override fun onStopJob(job: JobParameters): Boolean {
            Timber.i("[NetworkService::onStartJob]")
            return false
        }
    }

    private val jobBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast comes from NetworkJob, which runs once a network is available, so the
            // listener is always told true.
            onNetworkChangeListener?.onNetworkChange(true)
        }
    }

    var onNetworkChangeListener: INetworkService.OnNetworkChangeListener? = null

    override fun start(onNetworkChange: INetworkService.OnNetworkChangeListener) {
        onNetworkChangeListener = onNetworkChange

        with(IntentFilter(BROADCAST_INTENT_NETWORKING)) {
            context.registerReceiver(jobBroadcastReceiver, this)
        }

        val jobInfo = JobInfo.Builder(JOBSERVICE_ID, ComponentName(context, NetworkJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        scheduler.schedule(jobInfo)
    }

    override fun stop() {
        Timber.i("[NetworkService::stop]")
        scheduler.cancel(JOBSERVICE_ID)
        try {
            context.unregisterReceiver(jobBroadcastReceiver)
        } catch (e: IllegalArgumentException) {
            Timber.i("[NetworkService::stop]: network was available")
        }
    }


}
