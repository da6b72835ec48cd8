package com.quadafen.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * History of practice rounds takda kada sa file na JSON
 * na maka-surviv sa app restarts. Isang file KADA ANAK profile
 * (history_<profileId>.json) so bawat bata may SARILING progress.
 */
class HistoryStore(context: Context, profileId: String) {

    // Ang file pangalan may kasama ang profile ID — pra SEPARATE ang
    // history ng bawat bata.
    private val file = File(context.filesDir, "history_$profileId.json")

    /** Basahin at ibalik ang lahat ng naka-save na rounds. Walang file
     * (fresh install) o corrupt na file → safe na listahang walang laman;
     * with [strict] a file that cannot be read or parsed throws instead. */
    fun load(strict: Boolean = false): List<RoundRecord> {
        // With no file there is no history, and nothing is read or created.
        if (!file.exists()) return emptyList()
        return runCatching {
            val arr = JSONArray(file.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // Guard bawat round — ang isang hindi ma-read na round
                    // nilalaktawan, hindi bumabagsak ang buong load.
                    runCatching { add(parseRound(arr.getJSONObject(i))) }
                }
            }
        }.getOrElse { if (strict) throw it else emptyList() } // corrupt na file → walang laman imbes na bumagsak
    }

    /** Idagdag ang isang round at i-save agad sa disk. */
    fun add(record: RoundRecord) {
        // Each add reloads the whole file, and once 300 rounds are stored the oldest one is
        // dropped. A file that cannot be read is kept as it is, and this round is not saved.
        runCatching {
            val updated = (load(strict = true) + record).takeLast(MAX_ROUNDS) // pinapanatili lang ang MAX_ROUNDS huling rounds pra di lumaki nang walang hanggan.
            val arr = JSONArray()
            updated.forEach { arr.put(toJson(it)) }
            file.writeText(arr.toString()) // nire-rewrite ang buong file kada save.
        }
        // runCatching: kapag may problema sa pagbasa o pagsulat, tinitigil ang
        // pag-save imbes na bumagsak ang app.
    }

    /** Burahin ang buong kasaysayan.
     * Tinatanggal na ang file; mga susunod na load() ay laging walang laman. */
    fun clear() {
        // A failed delete is ignored, so the earlier rounds are still there for later loads.
        runCatching { file.delete() }
    }

    /** I-convert ang isang RoundRecord sa JSON object para sa pag-save.
     * Ang bawat task: operasyon, mga operand, bilang ng sagot, oras.
     * Ang kumpletong round: simula timestamp, tagal, config label, mga task . */
    private fun toJson(r: RoundRecord): JSONObject {
        val tasks = JSONArray().apply {
            r.results.forEach { t ->
                put(
                    JSONObject().apply {
                        // The op is stored by its enum name, so renaming an Op constant makes
                        // older tasks fail to load.
                        put("op", t.op.name)
                        put("a", t.a) // unang operand.
                        put("b", t.b) // ikalawang operand.
                        // These keys must match the ones read in parseRound.
                        put("n", t.attempts)
                        put("think", t.thinkMs)
                        put("total", t.totalMs)
                        put("timeout", t.timedOut)
                    },
                )
            }
        }
        return JSONObject().apply {
            put("at", r.startedAt)
            put("dur", r.durationMs)
            put("cfg", r.configLabel)
            put("tasks", tasks)
        }
    }

    /** I-convert ang isang JSON object pabalik sa RoundRecord kapag ni-load.
     * Isa-isang pagpopick ng mga field; ang isang problematic na round ay
     * nilalaktawan lang sa [load]. */
    private fun parseRound(o: JSONObject): RoundRecord {
        // A missing or invalid tasks array throws here, so load skips the whole round.
        val tasksArr = o.getJSONArray("tasks")
        val tasks = buildList {
            for (j in 0 until tasksArr.length()) {
                // Bawat task may sariling guard — isang bad na operand/oras
                // nagtatapon lang ng TASK na iyon (hindi ang buong round).
                val t = runCatching {
                    val jt = tasksArr.getJSONObject(j)
                    // The timeout flag is read with optBoolean, so tasks saved without it load as
                    // not timed out.
                    TaskResult(
                        op = Op.valueOf(jt.getString("op")),
                        a = jt.getInt("a"),
                        b = jt.getInt("b"),
                        attempts = jt.getInt("n"),
                        thinkMs = jt.getLong("think"),
                        totalMs = jt.getLong("total"),
                        timedOut = jt.optBoolean("timeout", false),
                    )
                }.getOrNull() ?: continue
                add(t)
            }
        }

        // A missing at or dur drops the round, while a missing cfg becomes an empty label.
        val startedAt = o.getLong("at")
        val durationMs = o.getLong("dur")
        val configLabel = o.optString("cfg", "")
        return RoundRecord(startedAt, durationMs, configLabel, tasks)
    }

    private companion object {
        // Pinakamaraming rounds na itinatago sa history.
        const val MAX_ROUNDS = 300
    }
}
