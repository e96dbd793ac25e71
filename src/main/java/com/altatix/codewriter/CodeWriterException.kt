package com.altatix.codewriter

/** A file that can't be read or written, with the HTTP-style status that says why. */
class CodeWriterException(val status: Int, override val message: String) : RuntimeException(message)
