package com.altatix.apiclient

/**
 * A fully-assembled request ready to send and to record.
 *
 * [outgoing] is what goes on the wire. [hide] redacts secret-bearing
 * substrings from text.
 */
public class PreparedRequest internal constructor(
  public val outgoing: Outgoing,
  private val hidden: (String) -> String,
) {
  /** [text] with secret-bearing values redacted. */
  public fun hide(text: String): String = hidden(text)
}
