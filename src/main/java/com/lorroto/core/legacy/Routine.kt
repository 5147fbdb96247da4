/*
 * Serializable named routine holding a list of Block values, with a random UUID id generated by
 * default.
 */
package com.lorroto.core.legacy

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Routine(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val blocks: List<Block>
){
    /**
     * Building a Routine throws IllegalArgumentException when the id or name is empty or
     * whitespace only, and an empty blocks list is allowed.
     */
    init {
        require(id.isNotBlank()) { "Routine id must not be blank" }
        require(name.isNotBlank()) { "Routine name must not be blank" }
    }
}
