/*
 * Loads and saves app data as one JSON file through AtomicFile. load() reads the current file
 * first, then migrates the legacy file, and if neither exists it seeds a sample routine. Migrated
 * and seeded data are saved at once, so the next load reads the current file.
 */
package com.lorroto.android

import android.util.AtomicFile
import com.lorroto.core.LorrotoJson
import com.lorroto.core.LegacyMigration
import com.lorroto.core.RoutineTemplates
import com.lorroto.core.StoredData
import com.lorroto.core.legacy.AppData
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json

/** Stores app data in `lorroto-v2.json`, migrating the legacy file when present. */
class LorrotoStore(directory: File) {
    private val file = AtomicFile(File(directory, FILE_NAME))
    private val legacyFile = AtomicFile(File(directory, LEGACY_FILE_NAME))
    private val legacyJson = Json { ignoreUnknownKeys = true }

    @Throws(IOException::class)
    fun load(): StoredData {
        if (file.exists()) {
            val backup = LorrotoJson.json.decodeFromString<StoredData>(
                StoredData.serializer(),
                file.readFully().decodeToString(),
            )
            // Formats 1 and 2 load, while format 3 throws the IOException that load() declares.
            if (backup.format > 2) {
                throw IOException("This data was saved by a newer version of Lorroto.")
            }
            return backup
        }
        if (legacyFile.exists()) {
            val legacy = legacyJson.decodeFromString<AppData>(
                AppData.serializer(),
                legacyFile.readFully().decodeToString(),
            )
            // The legacy file is left in place, but once the new file exists this branch is no
            // longer reached.
            return LegacyMigration.migrate(legacy).also(::save)
        }
        // A fresh install starts with the sample routine, which is written straight to disk.
        return StoredData(routines = listOf(RoutineTemplates.sample)).also(::save)
    }

    fun save(data: StoredData) {
        val bytes = LorrotoJson.json.encodeToString(StoredData.serializer(), data)
            .toByteArray(Charsets.UTF_8)
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    /**
     * A leftover ".bak" from an interrupted write also counts as present, because AtomicFile
     * restores it when reading.
     */
    private fun AtomicFile.exists(): Boolean = baseFile.exists() || File(baseFile.path + ".bak").exists()

    companion object {
        const val FILE_NAME = "lorroto-v2.json"
        const val LEGACY_FILE_NAME = "workouts-v1.json"
    }
}
