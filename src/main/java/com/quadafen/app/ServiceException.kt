package com.quadafen.app

/** Service failure carrying an error code and an optional safe detail; the exception message is always null. */
class ServiceException(val code: ServiceErrorCode, val safeDetail: String? = null, cause: Throwable? = null) : IllegalArgumentException(null, cause)
