/*
 * Describes an image by path, sha256 and size, used as StoreGame's optional thumbnail.
 */
package com.quadafen.app

data class StoreImage(val path: String, val sha256: String, val size: Int)
