@file:JvmName("ModuleLocalizationKt")

package com.quadafen.app

import android.content.Context

internal fun serviceFailure(
    code: ServiceErrorCode,
    safeDetail: String? = null,
    cause: Throwable? = null
): Nothing = throw ServiceException(code, safeDetail, cause)

/**
 * Up to 16 causes are checked for a ServiceException, which bounds cyclic chains. If none is
 * found, the failure is wrapped with defaultCode.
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
