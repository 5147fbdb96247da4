package com.lorroto.core.social

/** A person shown in the social graph. */
class SocialUser(
    val id: String,
    val username: String,
    val displayName: String,
    val avatar: ByteArray? = null,
    /** URL of the profile image. */
    val avatarUrl: String? = null,
    val bodyGender: String? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is SocialUser &&
            id == other.id &&
            username == other.username &&
            displayName == other.displayName &&
            avatarUrl == other.avatarUrl &&
            bodyGender == other.bodyGender &&
            avatar.contentEquals(other.avatar)

    override fun hashCode(): Int =
        listOf(id, username, displayName, avatarUrl, bodyGender).hashCode() * 31 +
            (avatar?.contentHashCode() ?: 0)

    override fun toString(): String = "SocialUser($id, @$username)"

    val initials: String
        get() {
            val letters = displayName.split(' ')
                .filter { it.isNotEmpty() }
                .take(2)
                .joinToString("") { it.take(1) }
            return letters.ifEmpty { username.take(1) }.uppercase()
        }

    /** The first word of the display name when it has several words, otherwise the username. */
    val firstName: String
        get() {
            val words = displayName.split(Regex("\\s+")).filter { it.isNotEmpty() }
            return if (words.size > 1) words[0] else username
        }

    /** Copies every field except the id, which always stays the same. */
    fun copy(
        username: String = this.username,
        displayName: String = this.displayName,
        avatar: ByteArray? = this.avatar,
        avatarUrl: String? = this.avatarUrl,
        bodyGender: String? = this.bodyGender,
    ): SocialUser = SocialUser(id, username, displayName, avatar, avatarUrl, bodyGender)
}
