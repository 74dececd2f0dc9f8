package com.talsatix.app.book

/** Where a play came from; logged with the play. */
enum class BookPlayFrom { HERO, CHAPTER }
