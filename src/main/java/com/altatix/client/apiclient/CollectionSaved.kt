package com.altatix.client.apiclient

/** A saved collection, and what was taken out of it on the way to its file. */
data class CollectionSaved(val collection: ApiCollection, val scrubbed: List<String>)
