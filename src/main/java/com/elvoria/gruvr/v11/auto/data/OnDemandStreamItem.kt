/*
 * Holds one item of an on-demand stream, with a media URL and an optional author list.
 */
package com.elvoria.gruvr.v11.auto.data

data class OnDemandStreamItem(
    val authors: List<Author>?, val guid: String, val media_url: String, val menu_subtitle: String, val title: String
)
