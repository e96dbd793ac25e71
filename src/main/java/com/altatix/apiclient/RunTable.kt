/*
 * Defines the "runs" table: a text id of up to 40 characters as primary key, plus root, a numeric
 * at, and value.
 */
package com.altatix.apiclient

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Stored runs, keyed by id.
 */
internal object RunTable : Table("runs") {
    val id = varchar("id", 40)
    val root = text("root")
    val at = long("at")
    val value = text("value")
    override val primaryKey = PrimaryKey(id)
}
