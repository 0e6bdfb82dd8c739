/*
 * Maps a Sound value to its raw resource and plays it through the player.
 */
@file:JvmName("SoundPoolPlayerKt")

package com.velnevel.fishhunter.core.service

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import com.velnevel.fishhunter.R

fun SoundPoolPlayer.playSoundFromAssets(context: Context, sound: Sound) {
    // Only an Activity context has its volume keys routed to the music stream before playing.
    val activity = context as? Activity
    activity?.setVolumeControlStream(AudioManager.STREAM_MUSIC)
    when (sound) {
        Sound.PING -> {
            playShortResource(R.raw.ping)
        }
        Sound.DRIP -> {
            playShortResource(R.raw.drip)
        }
    }
}
