package com.altatix.codewriter

import com.altatix.client.response.FileTextResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Reads and writes the text files of one project folder by relative path. A file's version is
 * the hash of its bytes, so a save made against text that has changed since it was read fails.
 */
class CodeWriter(root: Path) {

    private val root: Path = root.toAbsolutePath().normalize()

    /** The text of [path] and its version; 404 when there is no such file. */
    fun read(path: String): FileTextResponse {
        val file = resolve(path)
        if (!Files.isRegularFile(file)) throw CodeWriterException(404, "$path does not exist.")
        return response(Files.readAllBytes(file))
    }

    /** Makes [path] with [text], and the folders it needs; 409 when it exists. */
    @Synchronized
    fun create(path: String, text: String, author: Author): FileTextResponse {
        val file = resolve(path)
        if (Files.exists(file)) throw CodeWriterException(409, "$path already exists.")
        Files.createDirectories(file.parent)
        return write(file, text)
    }

    /** Replaces the text of [path]; 409 when [version] is no longer the file's. */
    @Synchronized
    fun save(path: String, text: String, version: String): FileTextResponse {
        if (read(path).version != version) {
            throw CodeWriterException(409, "$path has changed since it was read.")
        }
        return write(resolve(path), text)
    }

    private fun write(file: Path, text: String): FileTextResponse {
        val bytes = text.toByteArray(Charsets.UTF_8)
        Files.write(file, bytes)
        return response(bytes)
    }

    private fun response(bytes: ByteArray) =
        FileTextResponse(String(bytes, Charsets.UTF_8), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))

    private fun resolve(path: String): Path {
        val file = root.resolve(path).normalize()
        if (!file.startsWith(root) || file == root) throw CodeWriterException(422, "$path is not a file of the project.")
        return file
    }
}
