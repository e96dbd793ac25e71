/*
 * Exercises SqliteApiClientHistory and JUnitReport through their public calls. Each history test
 * opens a store in a JUnit temporary directory, adds sends (HistoryRecord) and runs (RunReport)
 * under a project key such as "/a", and reads them back by project. The first test closes and
 * reopens the store to show the data outlives one instance. The pruning test passes a clock lambda
 * to open, so ages can move forward without waiting. The last test compares JUnitReport.write
 * output character for character, so any change in attribute order, indentation or the trailing
 * newline fails it.
 */
package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiClientResponse
import com.altatix.client.apiclient.CheckResult
import com.altatix.client.apiclient.HistoryEntry
import com.altatix.client.apiclient.RequestCheck
import com.altatix.client.apiclient.RunReport
import com.altatix.client.apiclient.RunStep
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HistoryTest {

    /**
     * JUnit makes a fresh directory for each test, so stores never see one another's rows.
     */
    @TempDir
    lateinit var dataDir: Path

    /**
     * Milliseconds in one day (86,400,000), used to place sends relative to the 30-day age limit.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Builds a send with one passing schema check. A stored record must keep the check's parsed
     * schema tree to compare equal after reading back.
     */
    private fun record(id: String, at: Long, body: String = "{}") = HistoryRecord(
        HistoryEntry(id, at, "GET", "http://localhost/$id", 200),
        ApiClientResponse(
            "GET", "http://localhost/$id", 200, body = body,
            checks = listOf(CheckResult(RequestCheck("schema", schema = Json.mapper.readTree("""{"type": "object"}""")), true, "ok")),
        ),
    )

    /**
     * Builds a one-step run that ends 5 ms after it starts. Its response has a non-empty body and
     * an error, which the listing test needs in order to see them stripped.
     */
    private fun report(id: String, at: Long) = RunReport(
        id, "Users", "dev", at, at + 5, 1,
        listOf(RunStep("list", 0, false, ApiClientResponse("GET", "http://localhost/u", 0, body = "big", error = "refused"))),
    )

    @Test
    fun `keeps sends and runs per project, newest first, after reopening`() {
        // Sends are stamped just before now, so they sit inside the 30-day window, and a 1 ms gap
        // fixes their order.
        val now = System.currentTimeMillis()
        // Opening the same path again after use closes the first store shows that the rows come
        // back from disk.
        SqliteApiClientHistory.open(dataDir.resolve("data")).use { history ->
            history.add("/a", record("1", now - 2))
            history.add("/a", record("2", now - 1))
            history.add("/b", record("3", now))
            // A start time of 1,000 ms is far older than 30 days, yet the run is still found
            // below.
            history.addRun("/a", report("r1", 1_000))
        }
        SqliteApiClientHistory.open(dataDir.resolve("data")).use { history ->
            assertEquals(listOf("2", "1"), history.list("/a").map { it.id })
            assertEquals(record("1", now - 2), history.get("/a", "1"))
            // Lookups are keyed by project as well as id: send 1 lives under /a, so asking /b
            // yields null.
            assertNull(history.get("/b", "1"))
            assertEquals(report("r1", 1_000), history.run("/a", "r1"))

            // clear empties only /a's sends, while /b's sends and /a's runs remain.
            history.clear("/a")
            assertEquals(emptyList<HistoryEntry>(), history.list("/a"))
            assertEquals(listOf("3"), history.list("/b").map { it.id })
            assertEquals(listOf("r1"), history.runs("/a").map { it.id })
        }
    }

    @Test
    fun `run listings leave out bodies and errors`() {
        SqliteApiClientHistory.open(dataDir).use { history ->
            history.addRun("/a", report("r1", 1_000))
            // runs returns the step with an empty body and a null error, though "big" and
            // "refused" were stored; run by id returns them whole.
            val listed = history.runs("/a").single().steps.single().response
            assertEquals("" to null, listed.body to listed.error)
        }
    }

    @Test
    fun `prunes sends older than 30 days or past 500, and runs past 50, for that project alone`() {
        // The lambda reads this mutable local, so advancing now ages every stored send at once.
        var now = 100 * day
        SqliteApiClientHistory.open(dataDir) { now }.use { history ->
            history.add("/b", record("old-b", now - 29 * day))
            now += 2 * day
            // Stamped 31 days back, this send is past the limit at once and is gone by the time /a
            // is listed.
            history.add("/a", record("old", now - 31 * day))
            history.add("/a", record("recent", now - 29 * day))
            assertEquals(listOf("recent"), history.list("/a").map { it.id })
            assertEquals(listOf("old-b"), history.list("/b").map { it.id })

            // 500 sends at now − day + 1..500 bring /a to 501, so the oldest, "recent" at 29 days,
            // is dropped to keep 500.
            for (i in 1..500) history.add("/a", record("s$i", now - day + i))
            // A limit of 1,000 is asked for so the listing itself cannot hide any kept send.
            assertEquals(500, history.list("/a", 1_000).size)
            assertNull(history.get("/a", "recent"))

            // 51 runs start at 1..51 ms; keeping 50 drops r1, the earliest.
            for (i in 1..51) history.addRun("/a", report("r$i", i.toLong()))
            assertEquals(50, history.runs("/a", 100).size)
            assertNull(history.run("/a", "r1"))
        }
    }

    @Test
    fun `a JUnit report counts failures and errors and escapes what it shows`() {
        // A failing status check whose message holds < and >, so the output must show them
        // escaped.
        val checks = listOf(CheckResult(RequestCheck("status", value = "200"), false, "Expected status 200, got 500 <oops>."))
        val xml = JUnitReport.write(
            RunReport(
                "r", "Users & co", "dev", 0, 2_500, 4,
                listOf(
                    RunStep("list", 0, true, ApiClientResponse("GET", "http://localhost/u", 200, timeMs = 120)),
                    RunStep("create", 0, false, ApiClientResponse("POST", "http://localhost/u", 500, checks = checks)),
                    RunStep("list", 1, false, ApiClientResponse("GET", "http://localhost/u", 0, error = "Nothing is listening")),
                ),
            ),
        )
        // The report counts 4 tests but has three steps, and the fourth shows as skipped. Step 1
        // passes. Step 2 fails its checks and becomes a failure. Step 3 has status 0 and error
        // text and becomes an error. time 2.5 is (2,500 − 0) / 1,000 seconds, and the timestamp is
        // start 0 in UTC. Names gain "[row n]" from the zero-based row plus one.
        assertEquals(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <testsuites name="Users &amp; co" tests="4" failures="1" errors="1" skipped="1" time="2.5">
              <testsuite name="Users &amp; co" tests="4" failures="1" errors="1" skipped="1" time="2.5" timestamp="1970-01-01T00:00:00Z" hostname="dev">
                <testcase classname="Users &amp; co" name="list [row 1]" time="0.12"/>
                <testcase classname="Users &amp; co" name="create [row 1]" time="0.0">
                  <failure message="Expected status 200, got 500 &lt;oops&gt;.">POST http://localhost/u → 500
            Expected status 200, got 500 &lt;oops&gt;.</failure>
                </testcase>
                <testcase classname="Users &amp; co" name="list [row 2]" time="0.0">
                  <error message="Nothing is listening">GET http://localhost/u
            Nothing is listening</error>
                </testcase>
              </testsuite>
            </testsuites>
            """.trimIndent() + "\n",
            xml,
        )
    }
}
