package com.lorroto.core.social

internal object AccountCacheCoding {
    /**
     * Encode and decode share CachedAccountDto and ApiJson.json, so stored text round-trips.
     */
    fun encode(account: SocialAccount): String =
        ApiJson.json.encodeToString(CachedAccountDto.serializer(), CachedAccountDto.of(account))

    // Unreadable or malformed cache text yields null instead of an exception.
    fun decode(text: String): SocialAccount? =
        runCatching { ApiJson.json.decodeFromString(CachedAccountDto.serializer(), text).account() }.getOrNull()
}
