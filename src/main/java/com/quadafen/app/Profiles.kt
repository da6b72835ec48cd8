package com.quadafen.app

/** Avatars proposables (emoji). */
val AvatarChoices = listOf(
    "🦊", "🐼", "🦄", "🐯", "🐸", "🐙", "🦁", "🐨", "🐧", "🦋",
    "🐝", "🐢", "🐬", "🦉", "🐳", "🦖", "🐰", "🐹", "🦩", "🐲",
    "🚀", "⚽", "🌈", "⭐", "🍀",
)
