/*
 * Contract for loading and saving one social account, with null allowed in both directions.
 */
package com.lorroto.core.social

interface AccountCache {
    fun load(): SocialAccount?
    fun save(account: SocialAccount?)
}
