/*
 * Describes a remote feed and turns its parsed data into media-browser metadata. Each subtype
 * supplies the Type for Gson parsing, the URL to fetch, a root id, a root item for the browse tree
 * and a builder for one child item. NowPlayingApi, the only subtype shown, parses into
 * NowPlayingFeed and builds a single station entry from a NowPlaying.
 */
package com.elvoria.gruvr.v11.auto.data

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import com.elvoria.gruvr.v11.R
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

sealed class ApiRequest {
    abstract val type: Type

    @get:Throws(MalformedURLException::class)
    abstract val url: URL

    abstract val root: String

    abstract fun getRootItem(context: Context): MediaMetadataCompat

    abstract fun fromData(vararg data: Any?): MediaMetadataCompat.Builder

    object NowPlayingApi : ApiRequest() {
        override val type: Type
            get() = object : TypeToken<NowPlayingFeed>() {}.type
        @get:Throws(MalformedURLException::class)
        override val url: URL
            get() = URL("https://api.ldrhub.com/v3//station/nowPlaying?key=wkht")
        override val root: String
            get() = "__NOWPLAYING__"

        override fun getRootItem(context: Context): MediaMetadataCompat {
            val builder = MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "//__NOWPLAYING__")
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, context.getString(R.string.now_playing_title))
                    .putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", 1L)
            return builder.build()
        }

        override fun fromData(vararg data: Any?): MediaMetadataCompat.Builder {
            // Only data[1] is read, and it must be a NowPlaying; fewer than two arguments or
            // another type throws.
            val nowPlaying = (data[1] as NowPlaying)
            val builder = MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "//__NOWPLAYING__/__STATION__")
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, nowPlaying.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nowPlaying.artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, nowPlaying.album_art)
                    .putLong("com.example.android.uamp.media.METADATA_KEY_UAMP_FLAGS", 2L)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, nowPlaying.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, nowPlaying.artist)
            // With artist "Ava" and album "Blue" the subtitle becomes "Ava - BLUE", replacing the
            // artist-only subtitle set above.
            if (!nowPlaying.album_name.isNullOrEmpty()) builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "${nowPlaying.artist} - ${nowPlaying.album_name!!.toUpperCase(Locale.getDefault())}")
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, nowPlaying.stream_url)
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, 0L)
            // The builder is returned unbuilt so callers can add more keys.
            return builder
        }
    }
}
