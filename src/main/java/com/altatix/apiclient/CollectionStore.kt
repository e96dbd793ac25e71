package com.altatix.apiclient

import com.altatix.client.Json
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.CollectionSaved
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * Reads and writes the `.json` request collections under `api/requests/` of the
 * open project.
 */
class CollectionStore(private val writer: CodeWriter) {

    /** Every readable collection on disk, sorted by path. Empty when there are none. */
    suspend fun list(root: Path): List<ApiCollection> {
        val directory = root.resolve(FOLDER)
        if (!Files.isDirectory(directory)) return emptyList()
        // The stream is closed before any file is read; a file that fails to read or parse is left
        // out instead of failing the whole listing.
        return Files.list(directory).use { entries ->
            entries
                .filter { isCollectionFile(it) }
                .map { "$FOLDER/${it.name}" }
                .sorted()
                .toList()
        }.mapNotNull { path -> runCatching { read(path) }.getOrNull() }
    }

    /**
     * Persist one collection and report what was scrubbed out of it on the way
     * to disk (see [Secrets]). An unnamed collection is rejected.
     */
    suspend fun save(collection: ApiCollection): CollectionSaved {
        if (collection.name.isBlank()) throw ApiClientException(422, "A collection needs a name.")

        val (clean, scrubbed) = Secrets.scrub(collection)
        // Names differing only in case or punctuation slug to the same file.
        val path = collection.file.ifBlank { "$FOLDER/${slug(collection.name)}.json" }
        // Accepts only paths under FOLDER ending in .json with no "..", so a caller-supplied file
        // can't point elsewhere.
        if (!path.startsWith("$FOLDER/") || !path.endsWith(".json") || ".." in path) {
            throw ApiClientException(422, "$path is not a file of $FOLDER.")
        }
        // The environments file shares the folder; saving over it would replace every environment.
        if (Path.of(path).normalize() == Path.of(FOLDER, ENVIRONMENTS)) {
            throw ApiClientException(422, "$path holds the environments; give the collection another name.")
        }

        // The file field is blanked on disk because read() sets it from the path.
        val text = Json.mapper.writerWithDefaultPrettyPrinter()
            .writeValueAsString(clean.copy(file = "")) + "\n"
        try {
            val existing = try {
                writer.read(path)
            } catch (e: CodeWriterException) {
                // Only 404 means the file is absent; other failures are rethrown.
                if (e.status != 404) throw e
                null
            }
            when {
                existing == null -> writer.create(path, text, Author.USER)
                // Byte-identical text skips the write.
                existing.text != text -> writer.save(path, text, existing.version)
            } // else unchanged: no write
        } catch (e: CodeWriterException) {
            throw ApiClientException(e.status, "Couldn't save $path: ${e.message}")
        }

        return CollectionSaved(clean.copy(file = path), scrubbed)
    }

    private suspend fun read(path: String): ApiCollection =
        Json.mapper.readValue(writer.read(path).text, ApiCollection::class.java).copy(file = path)

    private fun isCollectionFile(path: Path): Boolean =
        Files.isRegularFile(path)
            && path.extension == "json"
            && path.name != ENVIRONMENTS

    companion object {
        const val FOLDER = "api/requests"
        /**
         * Lives in FOLDER but is not a collection.
         */
        private const val ENVIRONMENTS = "environments.json"

        /** `Get me` → `get-me`. Names the file of a collection saved without one. */
        fun slug(name: String): String =
            name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "collection" }
    }
}
