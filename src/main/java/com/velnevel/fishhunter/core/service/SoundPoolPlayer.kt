/*
 * Preloads the ping and drip resources into a SoundPool with four streams, keyed by resource id,
 * and plays them on request until release.
 */
package com.velnevel.fishhunter.core.service

import android.content.Context
import android.media.SoundPool
import com.velnevel.fishhunter.R

class SoundPoolPlayer(context: Context) {

    private val shortPlayer: SoundPool = SoundPool.Builder().setMaxStreams(4).build()
    private val sounds = HashMap<Int, Int>()

    init {
        // load & cache players for resources
        sounds[R.raw.ping] = shortPlayer.load(context, R.raw.ping, 1)
        sounds[R.raw.drip] = shortPlayer.load(context, R.raw.drip, 1)
    }

    fun playShortResource(piResource: Int) {
        // Resource ids other than the two loaded in init are ignored.
        val soundId = sounds[piResource] ?: return
        shortPlayer.play(soundId, 0.99f, 0.99f, 0, 0, 1f)
    }

    fun release() {
        shortPlayer.release()
    }
}
