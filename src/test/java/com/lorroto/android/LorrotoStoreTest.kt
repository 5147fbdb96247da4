/*
 * Exercises LorrotoStore in a temporary folder. The first load in an empty folder seeds the sample
 * routine and writes it to disk. Saved data loads back equal, and a legacy file is converted on
 * the first load but left in place. Each check builds a new LorrotoStore on the same folder, so
 * every assertion tests what was written to disk, not what one instance holds in memory.
 */
package com.lorroto.android

import com.lorroto.core.RoutineTemplates
import com.lorroto.core.WeightUnit
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LorrotoStoreTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun theFirstLoadSeedsTheSampleRoutineAndSavesIt() {
        val data = LorrotoStore(folder.root).load()
        assertEquals(listOf(RoutineTemplates.sample.name), data.routines.map { it.name })
        assertTrue(File(folder.root, LorrotoStore.FILE_NAME).exists())
        // The second load reads the saved sample rather than seeding a new one.
        assertEquals(data.routines.map { it.id }, LorrotoStore(folder.root).load().routines.map { it.id })
    }

    @Test
    fun savedDataReadsBackTheSame() {
        val store = LorrotoStore(folder.root)
        // Renames every routine; the ids must survive the save and reload.
        val changed = store.load().let { it.copy(routines = it.routines.map { r -> r.copy(name = "Renamed") }) }
        store.save(changed)
        val reloaded = LorrotoStore(folder.root).load()
        assertEquals(changed.routines.map { it.id }, reloaded.routines.map { it.id })
        assertEquals(listOf("Renamed"), reloaded.routines.map { it.name })
        // Instants are stored to the millisecond, so what was read once reads back exactly.
        store.save(reloaded)
        // Compares against reloaded rather than changed, because changed may still carry instants
        // finer than the file keeps.
        assertEquals(reloaded, LorrotoStore(folder.root).load())
    }

    @Test
    fun theLegacyFileIsMovedOnceAndKept() {
        val legacy = File(folder.root, LorrotoStore.LEGACY_FILE_NAME)
        // A minimal legacy file: one routine with one block, one exercise and one set, plus the
        // pounds flag, which must map to WeightUnit.LB.
        legacy.writeText(
            """{"routines": [{"id": "r1", "name": "Push", "blocks": [{"id": "b1", "exercises": [
                 {"id": "e1", "exerciseId": "bench", "restSeconds": 90, "sets": [{"id": "s1", "values": {"weight": 60.0, "reps": 8}}]}]}]}],
               "pounds": true}"""
        )
        val data = LorrotoStore(folder.root).load()
        assertEquals("Push", data.routines.single().name)
        assertEquals(WeightUnit.LB, data.settings.weight.unit)
        assertTrue(File(folder.root, LorrotoStore.FILE_NAME).exists())
        assertTrue(legacy.exists())
        // Later loads read the new file, not the legacy one.
        legacy.writeText("not json")
        // "not json" cannot be parsed, so matching ids can only come from the file the first load
        // wrote.
        assertEquals(data.routines.map { it.id }, LorrotoStore(folder.root).load().routines.map { it.id })
    }
}
