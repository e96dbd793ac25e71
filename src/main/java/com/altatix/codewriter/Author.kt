package com.altatix.codewriter

/** Who asks for a change to a file. */
enum class Author { USER }
