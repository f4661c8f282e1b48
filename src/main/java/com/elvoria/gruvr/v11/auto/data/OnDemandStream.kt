/*
 * Holds one on-demand stream entry with its URLs and names; the item list may be null.
 */
package com.elvoria.gruvr.v11.auto.data

data class OnDemandStream(
    val android_url: String,
    val icon: String,
    val id: String,
    val items: List<OnDemandStreamItem>?,
    val menu_name: String,
    val menu_subtitle: String,
    val np_name: String
)
