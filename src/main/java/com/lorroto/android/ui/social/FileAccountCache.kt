/*
 * Stores one social account as encoded text in an atomic file. Reading decodes the whole file.
 * Saving a null account deletes the file; any other account is written through AtomicFile's start,
 * finish or fail steps.
 */
package com.lorroto.android.ui.social

import android.util.AtomicFile
import com.lorroto.core.social.AccountCache
import com.lorroto.core.social.AccountCacheCoding
import com.lorroto.core.social.SocialAccount
import java.io.File

/** Persists the account as encoded text in an atomic file. */
internal class FileAccountCache(file: File) : AccountCache {
    private val file = AtomicFile(file)
    /**
     * A missing, unreadable or undecodable file all give null rather than an exception.
     */
    override fun load(): SocialAccount? = runCatching {
        AccountCacheCoding.decode(file.readFully().decodeToString())
    }.getOrNull()

    override fun save(account: SocialAccount?) {
        if (account == null) {
            file.delete()
            return
        }
        // If the write cannot start, the save is silently dropped; a failure while writing calls
        // failWrite, so the earlier file is kept.
        val out = runCatching { file.startWrite() }.getOrNull() ?: return
        try {
            out.write(AccountCacheCoding.encode(account).encodeToByteArray())
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
        }
    }
}
