package com.brarelix.saveit.stickles

import android.net.Uri
import com.brarelix.saveit.stickles.StickerPacks.Pack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.SaveItStickerPack
import unnamed.StickerContentProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StickerContentProviderTest {
    @Before
    fun setUp() = StickerPacks.reset()

    @After
    fun tearDown() = StickerPacks.reset()

    @Test
    fun answersWhatsAppsQueriesForThePackBeingAdded() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "stickers/cats").apply { mkdirs() }
        val pack = SaveItStickerPack("cats", "Cats", false)
        pack.trayImageUri = Uri.fromFile(File(dir, "tray_image.png").apply { writeText("tray") })
        listOf("1.webp", "2.webp").forEachIndexed { i, name ->
            pack.stickerUris[i.toString()] = Uri.fromFile(File(dir, name).apply { writeText("sticker $name") })
        }
        val base = "content://${StickerContentProvider.AUTHORITY}"
        val resolver = app.contentResolver

        resolver.query(Uri.parse("$base/metadata/cats"), null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("cats", it.getString(it.getColumnIndexOrThrow("sticker_pack_identifier")))
            assertEquals("Cats", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
            assertEquals("tray_image.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
        }
        resolver.query(Uri.parse("$base/stickers/cats"), null, null, null, null)!!.use {
            assertEquals(listOf("1.webp", "2.webp"), List(it.count) { _ -> it.moveToNext(); it.getString(0) })
        }
        resolver.query(Uri.parse("$base/metadata/dogs"), null, null, null, null)!!.use { assertEquals(0, it.count) }
        val bytes = resolver.openAssetFileDescriptor(Uri.parse("$base/stickers_asset/cats/2.webp"), "r")!!
            .use { it.createInputStream().readBytes() }
        assertEquals("sticker 2.webp", String(bytes))
    }
}
