package com.talsatix.app.browse

/** Genre detail sort order. */
enum class GenreSort { POPULAR, AZ }
