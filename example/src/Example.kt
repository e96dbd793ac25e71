/*
 * Copies the shipped example project into a fresh working folder and opens an API client on it,
 * with a SQLite history kept inside that folder. It prints the base URLs suggested from the
 * project's files, imports a Postman export as a collection plus environments, runs the Shop
 * collection in environment local and prints the JUnit XML. Finally it lists each recorded run
 * with its pass count.
 */
package example

import com.altatix.apiclient.ApiClient
import com.altatix.apiclient.JUnitReport
import com.altatix.apiclient.Postman
import com.altatix.apiclient.SqliteApiClientHistory
import com.altatix.client.apiclient.ApiCollection
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Runs the shipped example project against the local server that `example/run` starts. */
fun main() = runBlocking {
    val project = Path.of("target/example-project")
    // Removes the copy left by an earlier run; without this, copyRecursively's default of not
    // overwriting would fail on files that already exist.
    project.toFile().deleteRecursively()
    Path.of("example/project").toFile().copyRecursively(project.toFile())
    val root = project.toString()

    // use closes the client at the end, which closes both its sender and the history database.
    ApiClient(project, SqliteApiClientHistory.open(project.resolve(".history"))).use { client ->
        println("Base URLs:")
        client.baseUrls().forEach { println("  ${it.url} (from ${it.source})") }

        val imported = Postman.read(Files.readString(Path.of("example/postman.json")))
        val saved = client.collections.save(ApiCollection(imported.name, imported.requests, imported.variables, imported.auth))
        println("Imported ${saved.collection.name} as ${saved.collection.file}")
        // Saves the existing environments followed by the imported ones, so the ones already in
        // the project are kept.
        val environments = client.environments.save(root, client.environments.list(root).environments + imported.environments)
        println("Environments in ${environments.path}: ${environments.environments.joinToString { it.name }}")

        // first throws when no saved collection is named Shop.
        val shop = client.collections.list(project).first { it.name == "Shop" }
        println(JUnitReport.write(client.run(shop, "local")))

        println("Runs:")
        client.history.runs(root).forEach { run ->
            println("  ${run.name} in ${run.environment}: ${run.steps.count { it.passed }} of ${run.total} passed")
        }
    }
}
