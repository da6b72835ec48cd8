/*
 * Builds short sound effects as 16-bit mono PCM at 44.1 kHz and plays each one on its own
 * background thread. Each public method picks a recipe. The recipe adds notes or buzzes into a
 * zeroed buffer, and play sends the finished samples through a static AudioTrack. Overlapping
 * notes add together, and each sample is clamped to ±31000 so the conversion to Short cannot wrap.
 * No state is shared between calls, so several sounds can play at once.
 */
package com.quadafen.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/** Synthesized, child-friendly reward sounds — no asset files needed. */
class SoundFx {
    fun correct() = play(buildCorrect())
    fun wrong() = play(buildWrong())
    /** level: 0=good, 1=great, 2 or more=perfect */
    fun finale(level: Int) = play(buildFinale(level))

    private fun play(samples: ShortArray) {
        // An empty buffer starts no thread at all.
        if (samples.isEmpty()) return
        // Play off the UI thread so we never jank the game.
        thread(isDaemon = true) {
            var track: AudioTrack? = null
            try {
                // Static mode needs the whole clip loaded before play, so the buffer size is two
                // bytes per 16-bit sample.
                track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(samples.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                track.write(samples, 0, samples.size)
                track.play()
                // Waits out the clip plus 150 ms before releasing; a 0.80 s clip is 35280 samples,
                // so it waits 800 + 150 = 950 ms.
                Thread.sleep((samples.size * 1000L / SAMPLE_RATE) + 150)
            } catch (_: Exception) {
                // Playback failures are ignored; sound is optional.
            } finally {
                // stop has its own try so that release still frees the track if stop throws.
                track?.let {
                    try { it.stop() } catch (_: Exception) {}
                    it.release()
                }
            }
        }
    }

    // --- composition helpers ---

    private fun buffer(seconds: Double) = ShortArray((SAMPLE_RATE * seconds).toInt())

    /** Marimba-like note: harmonic + soft attack + exponential decay. */
    private fun note(out: ShortArray, atSec: Double, durSec: Double, freq: Double, amp: Double, bright: Double = 0.35) {
        // atSec 0.055 gives start sample 2425 (0.055 × 44100, truncated).
        val start = (atSec * SAMPLE_RATE).toInt()
        val len = (durSec * SAMPLE_RATE).toInt()
        for (i in 0 until len) {
            val idx = start + i
            // Any part of a note that runs past the buffer end is dropped rather than written out
            // of bounds.
            if (idx >= out.size) break
            val t = i / SAMPLE_RATE.toDouble()
            // A linear ramp from 0 to 1 avoids a click at the start of the note.
            val attack = min(1.0, i / 264.6)                       // ~6ms
            // At t = durSec the envelope has fallen to e^-3, about 5% of its start.
            val decay = exp(-3.0 * t / durSec)                     // bell tail
            // The second term is the octave above, weighted by bright.
            val s = sin(2 * PI * freq * t) + bright * sin(4 * PI * freq * t)
            // With amp 1.0 and bright 0.35 a note peaks below 1.35 × 8500 ≈ 11475, which leaves
            // headroom for a few overlapping notes before the clamp.
            val v = s * (decay * attack) * amp * 8500.0
            out[idx] = (out[idx] + v.toInt()).coerceIn(-31000, 31000).toShort()
        }
    }

    /** Soft "error" pluck: short, low square hum. */
    private fun buzz(out: ShortArray, atSec: Double, durSec: Double, freq: Double, amp: Double) {
        val start = (atSec * SAMPLE_RATE).toInt()
        val len = (durSec * SAMPLE_RATE).toInt()
        for (i in 0 until len) {
            val idx = start + i
            if (idx >= out.size) break
            val t = i / SAMPLE_RATE.toDouble()
            // 176.4 samples is a 4 ms ramp, shorter than the note attack.
            val attack = min(1.0, i / 176.4)
            // The decay is slower than in note: about 11% (e^-2.2) remains at the end.
            val decay = exp(-2.2 * t / durSec)
            // Taking only the sign of the sine gives a square wave at ±0.65.
            val s = if (sin(2 * PI * freq * t) >= 0) 0.65 else -0.65  // square, softened
            val v = s * (decay * attack) * amp * 8500.0
            out[idx] = (out[idx] + v.toInt()).coerceIn(-31000, 31000).toShort()
        }
    }

    // --- sound recipes ---

    private fun buildCorrect(): ShortArray {
        val out = buffer(0.80)
        val notes = doubleArrayOf(523.25, 659.25, 783.99, 1046.50) // C5 E5 G5 C6
        // Notes start 55 ms apart and each lasts 0.36 s, so they overlap into a rolled chord; the
        // last one starts at 0.165 s.
        for ((i, f) in notes.withIndex()) { note(out, i * 0.055, 0.36, f, 0.80) }
        // gentle "star sparkle" high note
        note(out, 0.25, 0.45, 1567.98, 0.30)
        return out
    }

    private fun buildWrong(): ShortArray {
        val out = buffer(0.5)
        // The second buzz starts at 0.13 s, before this one ends at 0.16 s, and it ends at 0.41 s,
        // inside the 0.5 s buffer.
        buzz(out, 0.0, 0.16, 196.0, 0.85)   // G3
        buzz(out, 0.13, 0.28, 146.83, 0.85)  // D3 — soft descending thud
        return out
    }

    /**
     * Any level of 2 or more plays the perfect sound, 1 plays great, and 0 or a negative value
     * plays good.
     */
    private fun buildFinale(level: Int): ShortArray = when {
        level >= 2 -> { // perfect: big celebratory arpeggio + sparkle
            val out = buffer(2.4)
            val arp = doubleArrayOf(523.25, 659.25, 783.99, 1046.50, 783.99, 1046.50)
            // The last arpeggio note starts at 0.70 s; the held chord runs from 1.00 s to 2.20 s,
            // inside the 2.4 s buffer.
            for ((i, f) in arp.withIndex()) { note(out, i * 0.14, 0.55, f, 0.80) }
            // held chord
            note(out, 1.00, 1.20, 783.99, 0.50)
            note(out, 1.00, 1.20, 1046.50, 0.60)
            note(out, 1.00, 1.20, 1318.51, 0.60)
            out
        }
        level == 1 -> { // great: short triumphant twinkle
            val out = buffer(1.4)
            // The third note starts at 0.32 s and ends at 0.92 s, inside the 1.4 s buffer.
            for ((i, f) in doubleArrayOf(523.25, 659.25, 783.99).withIndex()) { note(out, i * 0.16, 0.60, f, 0.75) }
            out
        }
        else -> { // good: warm soft chime
            val out = buffer(1.1)
            // The second note ends at 0.87 s, inside the 1.1 s buffer.
            note(out, 0.0, 0.50, 440.0, 0.60)
            note(out, 0.22, 0.65, 523.25, 0.60)
            out
        }
    }

    private companion object {
        /**
         * Both synthesis timing and the track format use this rate, but the attack divisors in
         * note and buzz are sample counts and do not scale with it.
         */
        const val SAMPLE_RATE = 44100
    }
}
