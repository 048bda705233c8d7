/*
 * Checks that the stickers repository fills its Room cache from the written data, keeps serving
 * that cache when the endpoint cannot be reached, and is empty once the tables are cleared. The
 * whole test runs inside runBlocking on Dispatchers.IO, so the repository's database calls stay
 * off the main thread.
 */
package com.brarelix.saveit.stickles

import com.brarelix.saveit.features.stickles.data.SticklesDatabase
import com.brarelix.saveit.stickles.StickerPacks.Pack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.getAppContainer

@RunWith(RobolectricTestRunner::class)
class StickersRepositoryTest {
    @Before
    fun setUp() = StickerPacks.reset()

    @After
    fun tearDown() = StickerPacks.reset()

    @Test
    fun packsAreCachedInTheRoomDatabaseAndAFailedFetchKeepsThem() = runBlocking(Dispatchers.IO) {
        val repository = RuntimeEnvironment.getApplication().getAppContainer().app.stickersRepositorySingleton
        StickerPacks.write(Pack("cats", "Cats", stickers = 3), Pack("dogs", "Dogs", premium = true))
        val loaded = repository.updateCache(false)
        // cats is written first and is therefore older, so newest first gives dogs, then cats.
        assertEquals(listOf("dogs", "cats"), loaded.map { it.identifier })
        // loaded[1] is cats with its three stickers; loaded[0] is dogs, the premium pack.
        assertEquals(3, loaded[1].stickers.items.size)
        assertEquals(true, loaded[0].isPremium)
        assertEquals(1500, loaded[0].viewCount)

        // The backend is unreachable: the cache still answers.
        System.setProperty("appwrite.endpoint", "file:/nonexistent")
        // With the endpoint pointing at a missing path the fetch fails, yet updateCache(true)
        // still returns both cached packs in the same order.
        assertEquals(listOf("dogs", "cats"), repository.updateCache(true).map { it.identifier })

        // The generated SticklesDatabase_Impl clears both tables.
        SticklesDatabase.instance!!.clearAllTables()
        // After clearAllTables, cachedPacks finds nothing, so the repository reads the same
        // database that was just emptied.
        assertEquals(0, repository.cachedPacks().size)
    }
}
