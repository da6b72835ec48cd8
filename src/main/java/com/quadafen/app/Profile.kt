/*
 * A profile with an id, a display name and an avatar string.
 */
package com.quadafen.app

data class Profile(
    val id: String,
    val name: String,
    val avatar: String
)
