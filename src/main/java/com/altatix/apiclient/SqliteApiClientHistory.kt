/*
 * Persists API client send history and run reports in two SQLite tables. Each row holds an id, a
 * root string, a timestamp and the whole object serialized as JSON. Writes go through db.write and
 * reads through db.read on the one shared database handle. Each insert prunes that root's older
 * rows inside the same write block, so no separate cleanup call is needed. Every query filters by
 * root, so one root never sees another's rows; instances come only from open, and close releases
 * the database.
 */
package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.RunReport
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.notInSubQuery
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * SQLite-backed [ApiClientHistory] stored in `<dataDir>/apiclient.db`, opened via
 * [SqliteDatabase.open].
 */
class SqliteApiClientHistory private constructor(
    private val db: SqliteDatabase,
    private val clock: () -> Long,
) : ApiClientHistory {

    /**
     * The new row is inserted before pruning, so it counts toward the cap and is removed at once
     * if its own timestamp is already older than the age cutoff.
     */
    override fun add(root: String, record: HistoryRecord) {
        db.write {
            HistoryTable.insert {
                it[id] = record.entry.id
                it[HistoryTable.root] = root
                it[at] = record.entry.at
                // The full record is stored, but list decodes it and returns only its entry.
                it[value] = Json.write(record)
            }
            // 30-day age cutoff, then cap at the most recent 500 entries.
            HistoryTable.deleteWhere {
                (HistoryTable.root eq root) and (at less (clock() - ApiClientHistory.KEEP_MS))
            }
            // This subquery of the newest ids feeds the delete below, which removes every other id
            // for the root; if 600 rows remain after the age cutoff, the 100 oldest by timestamp
            // go.
            val newest = HistoryTable.select(HistoryTable.id)
                .where { HistoryTable.root eq root }
                .orderBy(HistoryTable.at, SortOrder.DESC)
                .limit(ApiClientHistory.KEEP_SENDS)
            HistoryTable.deleteWhere {
                (HistoryTable.root eq root) and (id notInSubQuery newest)
            }
        }
    }

    /**
     * Results come newest first by timestamp; a limit of 3 with 10 stored rows yields the 3 most
     * recent entries.
     */
    override fun list(root: String, limit: Int): List<HistoryEntry> = db.read {
        HistoryTable.selectAll()
            .where { HistoryTable.root eq root }
            .orderBy(HistoryTable.at, SortOrder.DESC)
            .limit(limit)
            .map { Json.mapper.readValue(it[HistoryTable.value], HistoryRecord::class.java).entry }
    }

    /**
     * Root and id must both match, so an id stored under another root yields null.
     */
    override fun get(root: String, id: String): HistoryRecord? = db.read {
        HistoryTable.selectAll()
            .where { (HistoryTable.root eq root) and (HistoryTable.id eq id) }
            .singleOrNull()
            ?.let { Json.mapper.readValue(it[HistoryTable.value], HistoryRecord::class.java) }
    }

    /**
     * Only send history for this root is removed; run reports stay.
     */
    override fun clear(root: String) {
        db.write { HistoryTable.deleteWhere { HistoryTable.root eq root } }
    }

    /**
     * Runs are ordered by their start time, and unlike add there is no age cutoff, only the count
     * cap.
     */
    override fun addRun(root: String, report: RunReport) {
        db.write {
            RunTable.insert {
                it[id] = report.id
                it[RunTable.root] = root
                it[at] = report.startedAt
                it[value] = Json.write(report)
            }
            // Keep only the most recent 50 runs per root.
            val newest = RunTable.select(RunTable.id)
                .where { RunTable.root eq root }
                .orderBy(RunTable.at, SortOrder.DESC)
                .limit(ApiClientHistory.KEEP_RUNS)
            RunTable.deleteWhere {
                (RunTable.root eq root) and (id notInSubQuery newest)
            }
        }
    }

    // Listings strip the heavy fields from each step's response; [run] returns the full report.
    override fun runs(root: String, limit: Int): List<RunReport> = db.read {
        RunTable.selectAll()
            .where { RunTable.root eq root }
            .orderBy(RunTable.at, SortOrder.DESC)
            .limit(limit)
            .map {
                val report = Json.mapper.readValue(it[RunTable.value], RunReport::class.java)
                // Each step keeps its response, but its body becomes an empty string and its error
                // becomes null, so callers who need those fetch the report by id through run.
                report.copy(
                    steps = report.steps.map { step ->
                        step.copy(response = step.response.copy(error = null, body = ""))
                    },
                )
            }
    }

    /**
     * The report comes back as stored, with step bodies and errors intact.
     */
    override fun run(root: String, id: String): RunReport? = db.read {
        RunTable.selectAll()
            .where { (RunTable.root eq root) and (RunTable.id eq id) }
            .singleOrNull()
            ?.let { Json.mapper.readValue(it[RunTable.value], RunReport::class.java) }
    }

    override fun close() = db.close()

    companion object {
        /** Opens the history database at `<dataDir>/apiclient.db`. */
        fun open(dataDir: Path, clock: () -> Long = System::currentTimeMillis): SqliteApiClientHistory {
            val path = dataDir.resolve("apiclient.db")
            // Both tables are registered under schema version 1 with the name apiclient.
            val db = SqliteDatabase.open(
                path,
                SqliteDatabase.Schema(1, listOf(HistoryTable, RunTable), name = "apiclient"),
            )
            // The clock is used only for the age cutoff in add.
            return SqliteApiClientHistory(db, clock)
        }
    }
}
