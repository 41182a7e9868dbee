/*
 * Checks the stored-id calls the game uses and the backup agent that covers that id. Each call
 * returns a code: 0 for success, 4 when Create finds an id already stored, 5 when nothing is
 * stored. Every successful change asks BackupManager for a backup, and dataChangedCount counts
 * those requests.
 */
package jp.co.brimevio.vr.evtatro.unity

import android.app.backup.BackupManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class StoredIdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backups = shadowOf(BackupManager(app))

    @Test
    fun storesReadsAndRemovesTheIdWithBackups() {
        val game = launchMain()
        // Nothing is stored yet, so CheckExists reports 5.
        assertEquals(listOf("", 5), listOf(Get(game), CheckExists(game)))
        assertEquals(0, Create(game, "bubu-1"))
        assertEquals(listOf("bubu-1", 0, 1), listOf(Get(game), CheckExists(game), backups.dataChangedCount))
        assertEquals(4, Create(game, "bubu-2"))
        // The refused Create keeps the first id and asks for no backup.
        assertEquals(listOf("bubu-1", 1), listOf(Get(game), backups.dataChangedCount))
        assertEquals(0, Remove(game))
        // A second Remove finds nothing and returns 5, with no further backup request.
        assertEquals(listOf(5, 5, 2), listOf(Remove(game), CheckExists(game), backups.dataChangedCount))
    }

    @Test
    fun backupAgentBacksUpTheIdsPreferences() {
        val agent = EvtatroBackupAgent()
        // attach is not public, so reflection supplies the Context the system would pass in.
        ReflectionHelpers.callInstanceMethod<Any>(agent, "attach", ClassParameter.from(Context::class.java, app))
        agent.onCreate()
        val helpers = ReflectionHelpers.getField<Map<String, Any>>(ReflectionHelpers.callInstanceMethod<Any>(agent, "getDispatcher"), "mHelpers")
        // The agent has exactly one helper, and it backs up only the PreferenceName file.
        assertEquals(listOf(PreferenceName), ReflectionHelpers.getField<Array<String>>(helpers.values.single(), "mPrefGroups").toList())
    }
}
