/*
 * Keeps sent-request records and run reports per root in two concurrent maps of copy-on-write
 * lists, newest first. Lookups scan by id, and clear drops only the sent records.
 */
package com.altatix.apiclient

import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.RunReport
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A [ApiClientHistory] kept in memory only; nothing is persisted.
 */
public class MemoryApiClientHistory : ApiClientHistory {
  private val sends = ConcurrentHashMap<String, CopyOnWriteArrayList<HistoryRecord>>()
  private val reports = ConcurrentHashMap<String, CopyOnWriteArrayList<RunReport>>()

  override fun add(root: String, record: HistoryRecord) {
    // Inserting at index 0 keeps the newest first; ConcurrentMap getOrPut uses putIfAbsent, so
    // racing callers share one list.
    sends.getOrPut(root) { CopyOnWriteArrayList() }.add(0, record)
  }

  /**
   * take(limit) yields the newest entries; an unknown root gives an empty list.
   */
  override fun list(root: String, limit: Int): List<HistoryEntry> =
    (sends[root] ?: emptyList()).take(limit).map { it.entry }

  /**
   * With duplicate ids, the newest matching record wins.
   */
  override fun get(root: String, id: String): HistoryRecord? =
    sends[root]?.firstOrNull { it.entry.id == id }

  override fun clear(root: String) {
    sends.remove(root)
  }

  override fun addRun(root: String, report: RunReport) {
    reports.getOrPut(root) { CopyOnWriteArrayList() }.add(0, report)
  }

  override fun runs(root: String, limit: Int): List<RunReport> =
    (reports[root] ?: emptyList()).take(limit)

  override fun run(root: String, id: String): RunReport? = reports[root]?.firstOrNull { it.id == id }
}
