package com.altatix.apiclient

/** What sends an [Outgoing] and hands back the [Incoming]. */
interface HttpSender : AutoCloseable {
    suspend fun send(request: Outgoing): Incoming

    /** Throw away whatever is held for [jar]; does nothing by default. */
    fun forget(jar: String) {}

    /**
     * close does nothing by default, so senders without resources can skip it.
     */
    override fun close() {}
}
