/*
 * Turns a run report into a JUnit XML string: one testsuites wrapper holding a single testsuite,
 * with one testcase per recorded step. Failed steps with status 0 (nothing answered) count as
 * errors and other failed steps as failures. Steps counted in report.total but never recorded
 * count as skipped. Every name and message passes through text or attr before it goes into the
 * XML.
 */
package com.altatix.apiclient

import com.altatix.client.apiclient.RunReport
import java.time.Instant

/**
 * Writes a [RunReport] as JUnit XML — the format CI systems already know how
 * to read.
 */
object JUnitReport {
    fun write(report: RunReport): String {
        val steps = report.steps
        val finished = report.endedAt ?: report.startedAt
        // Times are in milliseconds, so a run from 1000 to 3500 gives 2.5; with no endedAt the run
        // lasts 0.0 seconds.
        val seconds = (finished - report.startedAt) / 1000.0
        val failures = steps.count { !it.passed && it.response.status > 0 }
        val errors = steps.count { !it.passed && it.response.status == 0 }
        val skipped = report.total - steps.size

        return buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine(
                """<testsuites name="${attr(report.name)}" tests="${report.total}" """ +
                    """failures="$failures" errors="$errors" skipped="$skipped" time="$seconds">""",
            )
            appendLine(
                """  <testsuite name="${attr(report.name)}" tests="${report.total}" """ +
                    """failures="$failures" errors="$errors" skipped="$skipped" """ +
                    """time="$seconds" timestamp="${Instant.ofEpochMilli(report.startedAt)}"""" +
                    (report.environment?.let { """ hostname="${attr(it)}"""" } ?: "") + ">",
            )

            steps.forEach { step ->
                val multiRow = steps.any { it.iteration > 0 }
                val label = if (multiRow) "${step.name} [row ${step.iteration + 1}]" else step.name
                val r = step.response
                val time = r.timeMs / 1000.0
                append("""    <testcase classname="${attr(report.name)}" name="${attr(label)}" time="$time"""")

                // A passed step is written as a self-closing element with no child.
                if (step.passed) {
                    appendLine("/>")
                    return@forEach
                }

                appendLine(">")
                if (r.status == 0) {
                    appendLine("""      <error message="${attr(r.error ?: "Nothing answered.")}">${text("${r.method} ${r.url}\n${r.error ?: ""}")}</error>""")
                } else {
                    // Messages of failed checks come first, then the error; the first one becomes
                    // the message attribute and all of them go into the body.
                    val failed = (r.checks.filterNot { it.passed }.map { it.message } + listOfNotNull(r.error))
                    appendLine("""      <failure message="${attr(failed.firstOrNull() ?: "Failed.")}">${text("${r.method} ${r.url} → ${r.status}\n" + failed.joinToString("\n"))}</failure>""")
                }
                appendLine("    </testcase>")
            }

            appendLine("  </testsuite>")
            appendLine("</testsuites>")
        }
    }

    /**
     * The ampersand is replaced first so the entities added next are not escaped twice; the filter
     * drops control characters below 0x20 other than tab, newline and carriage return, which XML
     * 1.0 does not allow.
     */
    private fun text(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .filter { it == '\t' || it == '\n' || it == '\r' || it.code >= 0x20 }

    /**
     * Newlines become &#10; because XML parsers turn raw newlines in attributes into spaces.
     */
    private fun attr(s: String): String = text(s).replace("\"", "&quot;").replace("\n", "&#10;")
}
