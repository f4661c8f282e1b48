/*
 * Holds the current track and stream fields that NowPlayingApi.fromData maps into media metadata.
 */
package com.elvoria.gruvr.v11.auto.data

data class NowPlaying(
    val album_name: String?,
    var album_art: String?,
    val artist: String,
    var stream_url: String,
    var length: String,
    var title: String?,
    val id: String,
    val seconds_left: Int
)
