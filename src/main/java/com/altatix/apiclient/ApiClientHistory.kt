package com.altatix.apiclient

import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.RunReport

/**
 * Per-project send history + run reports. Two stores, both scoped per project root:
 *  - **sends** — executed sends ([HistoryRecord])
 *  - **runs** — collection-run summaries ([RunReport])
 *
 * [close] is a no-op by default.
 */
interface ApiClientHistory : AutoCloseable {
    /** Record one send. */
    fun add(root: String, record: HistoryRecord)

    /** Entries for one project, up to [limit] (default [KEEP_SENDS]). */
    fun list(root: String, limit: Int = KEEP_SENDS): List<HistoryEntry>

    /** One full record by id, or null if absent. */
    fun get(root: String, id: String): HistoryRecord?

    fun clear(root: String)

    /** Record one collection-run report. */
    fun addRun(root: String, report: RunReport)

    /** Run reports for one project, up to [limit] (default [KEEP_RUNS]). */
    fun runs(root: String, limit: Int = KEEP_RUNS): List<RunReport>

    /** One full run report by id, or null if absent. */
    fun run(root: String, id: String): RunReport?

    override fun close() {}

    /**
     * KEEP_MS needs the 30L literal: 30 days is 2,592,000,000 ms, above Int.MAX_VALUE, so Int
     * arithmetic would overflow.
     */
    companion object {
        /**
         * Default [limit] for [list], used by any caller that omits it.
         */
        const val KEEP_SENDS: Int = 500
        /**
         * Default [limit] for [runs], used by any caller that omits it.
         */
        const val KEEP_RUNS: Int = 50

        /** 30 days. */
        const val KEEP_MS: Long = 30L * 24 * 60 * 60 * 1000

        /** 256 KiB. */
        const val KEEP_BODY: Int = 256 * 1024
    }
}
