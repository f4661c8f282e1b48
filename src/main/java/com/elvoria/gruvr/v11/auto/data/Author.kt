/*
 * Holds one author of an on-demand item; email and link stay untyped.
 */
package com.elvoria.gruvr.v11.auto.data

data class Author(
    val email: Any, val link: Any, val name: String
)
