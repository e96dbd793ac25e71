package com.altatix.automator.api

import tools.jackson.databind.JsonNode

/** Comparisons of JSON values as API checks need them. */
object ApiChecks {
    /** Whether [a] and [b] are the same JSON; numbers compare by value, so 1 and 1.0 are the same. */
    fun same(a: JsonNode, b: JsonNode): Boolean = when {
        a.isNumber && b.isNumber -> a.decimalValue().compareTo(b.decimalValue()) == 0
        a.isArray && b.isArray -> a.size() == b.size() && (0 until a.size()).all { same(a[it], b[it]) }
        a.isObject && b.isObject -> a.size() == b.size() && a.properties().all { (name, value) -> b.has(name) && same(value, b[name]) }
        else -> a == b
    }
}
