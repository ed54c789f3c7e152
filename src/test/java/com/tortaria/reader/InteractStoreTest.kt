package com.tortaria.reader

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class InteractStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A context whose assets hold just [files] (path under interact/ to text); the store's caches are emptied. */
    private fun withAssets(files: Map<String, String>): Context {
        val apk = File.createTempFile("interact", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            for ((path, text) in files) {
                zip.putNextEntry(ZipEntry("assets/interact/$path"))
                zip.write(text.toByteArray())
            }
        }
        val am = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(am, apk.path)
        forget()
        return object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = am
        }
    }

    @After
    fun forget() {
        for (name in listOf("persons", "foreshadows", "choices", "volumes")) {
            InteractStore::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        for (name in listOf("moodCache", "fsCache")) {
            (InteractStore::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }

    @Test
    fun parsesEachFileAndKeepsItsFallbacks() {
        val ctx = withAssets(
            mapOf(
                "persons.json" to """{"persons":[
                    {"name":"甲","aliases":["阿甲"],"img":"","firstCh":2,"chapters":3,"volChs":{"1":2,"序":1}},
                    {"name":"乙","aliases":[],"chapters":1},
                    {"name":"丙","aliases":[],"firstCh":1,"chapters":1}]}""",
                "foreshadow.json" to """{"foreshadows":[{"id":"f1","line":"线","payChs":[2,3]}]}""",
                "choices.json" to """{"choices":{"序":{"q":"?","opts":[]},"2":{"q":"问","opts":[{"t":"选","a":"答"}]}}}""",
                "volumes.json" to """{"volumes":[{"num":1,"name":"卷","bg":"","quote":null}]}""",
                "scene/ch01.scene.json" to """{"moods":[{"para":1,"mood":"fire"},{"para":1,"mood":"snow"}]}""",
            ),
        )
        // A person missing firstCh ends the list; those before it stay.
        val persons = InteractStore.persons(ctx)
        assertEquals(listOf("甲"), persons.map { it.name })
        assertEquals(InteractStore.PersonInfo("甲", listOf("阿甲"), "", "", null, 2, "", 3, mapOf(1 to 2)), persons[0])
        val fs = InteractStore.foreshadows(ctx).getValue("f1")
        assertEquals(listOf(-1, -1, 2, 3), listOf(fs.plantCh, fs.plantVol) + fs.payChs)
        assertEquals(mapOf(2 to ("问" to listOf(InteractStore.ChoiceOpt("选", "答")))), InteractStore.choices(ctx))
        assertEquals(InteractStore.VolumeInfo(1, "卷", "#4A4A42", null, null), InteractStore.volumes(ctx)[1])
        // The later mood of a paragraph wins; a scene without fsmarks has none, and ".md" is dropped.
        assertEquals(mapOf(1 to "snow"), InteractStore.moodsOf(ctx, "ch01.md"))
        assertTrue(InteractStore.fsOf(ctx, "ch01.md").isEmpty())
    }

    @Test
    fun missingFilesGiveEmptyTables() {
        val ctx = withAssets(emptyMap())
        assertTrue(InteractStore.persons(ctx).isEmpty())
        assertTrue(InteractStore.foreshadows(ctx).isEmpty())
        assertTrue(InteractStore.choices(ctx).isEmpty())
        assertTrue(InteractStore.volumes(ctx).isEmpty())
        assertTrue(InteractStore.moodsOf(ctx, "ch01.md").isEmpty())
        assertNull(InteractStore.fsOf(ctx, "ch01.md")[1])
    }
}
