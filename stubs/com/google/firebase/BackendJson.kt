// Shared by the local Firebase stand-ins: reads and writes their JSON files in BackendFolder,
// giving back whole numbers as Long and other numbers as Double.
package com.google.firebase

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object BackendJson {
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    /**
     * The file's content as maps (LinkedHashMap), lists (ArrayList), String, Long, Double and
     * Boolean. A missing or blank file gives null.
     */
    fun read(file: File): Any? {
        if (!file.isFile) return null
        return parse(file.readText(Charsets.UTF_8))
    }

    /** JSON text as the same values read gives; blank text gives null. */
    fun parse(text: String): Any? = if (text.isBlank()) null else plain(JsonParser.parseString(text))

    /** Writes the value as JSON. The file is replaced in one step, so no reader sees half of it. */
    fun write(file: File, value: Any?) {
        val target = file.absoluteFile
        val folder = target.parentFile
        folder.mkdirs()
        val temp = File(folder, target.name + ".tmp")
        temp.writeText(gson.toJson(value), Charsets.UTF_8)
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun toJson(value: Any?): String = gson.toJson(value)

    private fun plain(element: JsonElement): Any? {
        if (element.isJsonNull) return null
        if (element.isJsonObject) {
            val map = LinkedHashMap<String, Any?>()
            for ((key, child) in element.asJsonObject.entrySet()) map[key] = plain(child)
            return map
        }
        if (element.isJsonArray) return element.asJsonArray.mapTo(ArrayList()) { plain(it) }
        val primitive = element.asJsonPrimitive
        return when {
            primitive.isBoolean -> primitive.asBoolean
            primitive.isNumber -> primitive.asString.let { it.toLongOrNull() ?: it.toDouble() }
            else -> primitive.asString
        }
    }
}
