/*
 * Holds a named, coded pass with its issue and expiry instants.
 */
package com.lorroto.core

import java.time.Instant

data class ProPass(
    val id: String,
    val name: String,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val code: String,
) {
    /**
     * The comparison is strict, so the pass is already inactive at exactly expiresAt; issuedAt is
     * not checked.
     */
    fun isActive(now: Instant): Boolean = now < expiresAt
}
