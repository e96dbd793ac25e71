package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** A SQLite database file, used through Exposed; writes go one at a time. */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {

    /** The tables a database holds. */
    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    private val writes = Any()

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = synchronized(writes) { read(block) }

    override fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        /** Opens the database at [path], making its folder and the tables of [schema] that it lacks. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            Files.createDirectories(path.toAbsolutePath().parent)
            val database = Database.connect(
                "jdbc:sqlite:${path.toAbsolutePath()}",
                driver = "org.sqlite.JDBC",
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            return SqliteDatabase(database).apply { write { SchemaUtils.create(*schema.tables.toTypedArray()) } }
        }
    }
}
