package com.altatix.apiclient

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * The response history.
 *
 *   - [id]: entry identifier, the primary key
 *   - [root]: the open project the run was made against
 *   - [at]: saved-at time
 *   - [value]: the serialized entry
 */
object HistoryTable : Table("history") {
    /**
     * Identifiers longer than 40 characters don't fit.
     */
    val id: Column<String> = varchar("id", 40)
    val root: Column<String> = text("root")
    val at: Column<Long> = long("at")
    val value: Column<String> = text("value")

    /**
     * One row per id, so saving the same id twice conflicts.
     */
    override val primaryKey: PrimaryKey = PrimaryKey(id)
}
