/*
 * Maps each kind of service failure to a string resource so the UI can show a localized message;
 * the codes are grouped by backup, module and store operations.
 */
package com.quadafen.app

import androidx.annotation.StringRes

/**
 * The StringRes annotation lets lint check that each constant passes a string resource id.
 */
enum class ServiceErrorCode(@param:StringRes val messageRes: Int) {
    BACKUP_TOO_LARGE(R.string.service_error_backup_too_large),
    BACKUP_INVALID(R.string.service_error_backup_invalid),
    BACKUP_UNSUPPORTED(R.string.service_error_backup_unsupported),
    BACKUP_EXPORT(R.string.service_error_backup_export),
    BACKUP_IMPORT(R.string.service_error_backup_import),

    MODULE_TOO_LARGE(R.string.service_error_module_too_large),
    MODULE_INVALID(R.string.service_error_module_invalid),
    MODULE_SIGNATURE(R.string.service_error_module_signature),
    MODULE_STORAGE(R.string.service_error_module_storage),

    STORE_UNAVAILABLE(R.string.service_error_store_unavailable),
    STORE_UPDATE_REQUIRED(R.string.service_error_store_update_required),
    STORE_TIMEOUT(R.string.service_error_store_timeout),
    STORE_DOWNLOAD_INVALID(R.string.service_error_store_download_invalid),
    STORE_DOWNLOAD(R.string.service_error_store_download)
}
