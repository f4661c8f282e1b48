/*
 * Wraps the now_playing object; this is the Type NowPlayingApi declares for parsing.
 */
package com.elvoria.gruvr.v11.auto.data

data class NowPlayingFeed(
    val now_playing: NowPlaying
)
