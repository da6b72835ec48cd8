/*
 * Resolves localized text in a deep copy of a JSON tree. Each text field holding a per-locale
 * object becomes one string, and each enumNames object becomes an array as long as its sibling
 * enum. The lookup tries the requested locale, then Serbian Latin, then Serbian, and writes
 * bracketed missing markers that carry the JSON path when nothing fits. The same file also has
 * helpers that throw a ServiceException, find one in a cause chain and turn a failure into a
 * user-facing message.
 */
package com.quadafen.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal object ModuleLocalization {
    private val textFields = setOf("title", "description", "tagline", "inspiration")

    /**
     * The toString round trip makes a separate copy, so the caller's source object is left
     * unchanged.
     */
    fun localizedCopy(source: JSONObject, localeTag: String): JSONObject =
        JSONObject(source.toString()).also { visit(it, AppLocale.canonicalLanguageTag(localeTag), "") }

    /**
     * Keys are copied to a list first because put replaces entries while the loop runs.
     */
    private fun visit(node: Any?, locale: String, path: String) {
        when (node) {
            is JSONObject -> node.keys().asSequence().toList().forEach { key ->
                val child = node.opt(key)
                val childPath = if (path.isEmpty()) key else "$path.$key"
                when {
                    key in textFields && child is JSONObject -> {
                        // For example, a nested title with no usable locale becomes
                        // "[missing:levels[2].title]".
                        node.put(key, selectString(child, locale) ?: "[missing:$childPath]")
                    }

                    key == "enumNames" && child is JSONObject -> {
                        // With no enum array, expectedSize is 0, so enumNames becomes an empty
                        // array.
                        val expectedSize = node.optJSONArray("enum")?.length() ?: 0
                        val selected = selectArray(child, locale)
                        node.put(
                            key,
                            if (selected != null && selected.length() == expectedSize) selected
                            else JSONArray((0 until expectedSize).map { index ->
                                "[missing:$childPath[$index]]"
                            })
                        )
                    }

                    else -> visit(child, locale, childPath)
                }
            }

            is JSONArray -> for (index in 0 until node.length()) {
                visit(node.opt(index), locale, "$path[$index]")
            }
        }
    }

    // Requested locale first, then Serbian Latin and Serbian as fallbacks.
    private fun candidates(locale: String): List<String> = buildList {
        // For "en" the order is en, sr-Latn, sr. For "sr" the order is sr, sr-Latn, and distinct
        // drops the repeated sr.
        add(locale)
        if (locale == "sr-Latn") add("sr") else {
            add("sr-Latn")
            add("sr")
        }
    }.distinct()

    private fun selectString(values: JSONObject, locale: String): String? =
        candidates(locale).firstNotNullOfOrNull { candidate ->
            (values.opt(candidate) as? String)?.trim()?.takeIf(String::isNotEmpty)
        }

    private fun selectArray(values: JSONObject, locale: String): JSONArray? =
        candidates(locale).firstNotNullOfOrNull { candidate ->
            values.optJSONArray(candidate)?.takeIf { array ->
                (0 until array.length()).all { index ->
                    val item = array.opt(index)
                    // A single blank or non-string item rejects that locale's whole array, and the
                    // next candidate is tried.
                    item is String && item.isNotBlank()
                }
            }
        }
}

internal fun serviceFailure(
    code: ServiceErrorCode,
    safeDetail: String? = null,
    cause: Throwable? = null
): Nothing = throw ServiceException(code, safeDetail, cause)

/**
 * Up to 16 levels of the cause chain are searched, so an existing ServiceException wins over the
 * default code.
 */
internal fun Throwable.asServiceException(defaultCode: ServiceErrorCode): ServiceException =
    generateSequence(this) { it.cause }
        .take(16)
        .filterIsInstance<ServiceException>()
        .firstOrNull()
        ?: ServiceException(defaultCode, cause = this)

internal fun serviceErrorMessage(
    context: Context,
    failure: Throwable,
    defaultCode: ServiceErrorCode
): String {
    val exception = failure.asServiceException(defaultCode)
    val message = context.getString(exception.code.messageRes)
    val detail = exception.safeDetail
    // Only HTTP status details are shown alongside the message.
    return if (detail != null && Regex("HTTP [1-5][0-9]{2}").matches(detail)) {
        context.getString(R.string.service_error_with_detail, message, detail)
    } else {
        message
    }
}
