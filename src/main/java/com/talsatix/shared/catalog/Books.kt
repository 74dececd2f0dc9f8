/*
 * Audiobooks: the book page with its chapters and genres, its reader, where a book resumes, and
 * the book-cover reference that says whether a cover is an image or is drawn from the title.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.store.StoredPosition
import com.talsatix.shared.theme.BookCoverColors
import java.net.URLDecoder
import java.net.URLEncoder

/** A genre a book is filed under. */
data class BookGenre(val slug: String, val name: String)

/** One chapter: its 1-based [number], length and absolute media URL. */
data class BookChapter(
    val id: String,
    val number: Int,
    val title: String,
    val durationSeconds: Long?,
    val audioUrl: String?,
)

/**
 * A book's page: [cover] is a book-cover reference ([readBookCover]), [language] an ISO code,
 * [totalSeconds] the whole length, [aiNarrationUrl] a narrated sample when the book has one.
 */
data class BookPage(
    val id: String,
    val slug: String,
    val title: String,
    val cover: String?,
    val author: String?,
    val narrator: String?,
    val description: String?,
    val language: String?,
    val totalSeconds: Long?,
    val genres: List<BookGenre>,
    val aiNarrationUrl: String?,
    val chapters: List<BookChapter>,
)

/**
 * Reads a book page: `{"id", "slug", "title", "cover"?, "author"?, "narrator"?, "description"?,
 * "language"?, "durationS"?, "genres": [{"slug", "name"}], "aiNarration"?, "chapters": [{"id",
 * "title", "durationS"?, "media"?}]}`. Chapters are numbered in order; a total missing from the
 * page is the sum of the chapters' lengths when all are known. Null when the body does not parse
 * or lacks id, slug or title.
 */
fun parseBookPage(body: String, origin: String): BookPage? {
    val o = jsonObjectOf(body) ?: return null
    val id = o.str("id") ?: return null
    val title = o.str("title") ?: return null
    val author = o.str("author")
    val chapters = o.objects("chapters").mapIndexedNotNull { i, c ->
        BookChapter(
            id = c.str("id") ?: return@mapIndexedNotNull null,
            number = i + 1,
            title = c.str("title") ?: "${i + 1}",
            durationSeconds = c.long("durationS"),
            audioUrl = absolute(origin, c.str("media")),
        )
    }
    val lengths = chapters.map { it.durationSeconds }
    return BookPage(
        id = id,
        slug = o.str("slug") ?: return null,
        title = title,
        cover = bookCoverRef(id, title, author, absolute(origin, o.str("cover"))),
        author = author,
        narrator = o.str("narrator"),
        description = o.str("description"),
        language = o.str("language"),
        totalSeconds = o.long("durationS")
            ?: if (lengths.isNotEmpty() && lengths.all { it != null }) lengths.sumOf { it ?: 0L } else null,
        genres = o.objects("genres").mapNotNull { g ->
            val slug = g.str("slug") ?: return@mapNotNull null
            BookGenre(slug, g.str("name") ?: slug)
        },
        aiNarrationUrl = absolute(origin, o.str("aiNarration")),
        chapters = chapters,
    )
}

/**
 * The chapter to start [this] book at: the saved chapter (by id, else by number), the next one
 * when the saved chapter was played to the end, and 0 with nothing saved or nothing matching.
 */
fun BookPage.bookStartIndex(position: StoredPosition?): Int {
    val input = position?.input ?: return 0
    val at = chapters.indexOfFirst { it.id == input.chapterId }
        .takeIf { it >= 0 }
        ?: input.chapter?.let { n -> chapters.indexOfFirst { it.number.toLong() == n } }?.takeIf { it >= 0 }
        ?: return 0
    return if (input.completed && at + 1 < chapters.size) at + 1 else at
}

/** Whether [slug] can name a book page: the catalogue's slug form ([isCatalogSlug]). */
fun isBookSlug(slug: String): Boolean = isCatalogSlug(slug)

/**
 * Whether [slug] is a catalogue slug: lower-case letters and digits in groups joined by single
 * hyphens, at most 200 characters (`jazz-notes-12`, not `Jazz`, `-a` or `a--b`).
 */
fun isCatalogSlug(slug: String): Boolean = slug.length <= 200 && SLUG.matches(slug)

private val SLUG = Regex("[a-z0-9]+(-[a-z0-9]+)*")

/** Whether a cover is an uploaded [IMAGE] or [GENERATED] from the book's title. */
enum class BookCoverKind { IMAGE, GENERATED }

/** A book cover read from its reference: the image [url] when there is one. */
data class BookCover(
    val kind: BookCoverKind,
    val id: String,
    val title: String,
    val author: String?,
    val url: String?,
)

private const val COVER_SCHEME = "bookcover:"

/**
 * The book-cover reference parsers give a book's cover:
 * `bookcover:<id>?title=<title>&author=<author>&image=<url>` (author and image only when known).
 */
fun bookCoverRef(id: String, title: String, author: String?, image: String?): String =
    buildString {
        append(COVER_SCHEME).append(enc(id)).append("?title=").append(enc(title))
        author?.let { append("&author=").append(enc(it)) }
        image?.let { append("&image=").append(enc(it)) }
    }

/**
 * The book cover [url] refers to ([bookCoverRef]): IMAGE with its image URL, or GENERATED when it
 * has none. Null for any other URL (plain artwork) or a reference without id or title.
 */
fun readBookCover(url: String?): BookCover? {
    if (url == null || !url.startsWith(COVER_SCHEME)) return null
    val rest = url.removePrefix(COVER_SCHEME)
    val id = dec(rest.substringBefore('?')).takeIf { it.isNotBlank() } ?: return null
    val params = rest.substringAfter('?', "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to dec(it.substringAfter('=')) }
    val title = params["title"]?.takeIf { it.isNotBlank() } ?: return null
    val image = params["image"]?.takeIf { it.isNotBlank() }
    return BookCover(if (image != null) BookCoverKind.IMAGE else BookCoverKind.GENERATED, id, title, params["author"], image)
}

/** The index into [BookCoverColors.palettes] of a generated cover: fixed for one id and title. */
fun bookCoverPalette(id: String, title: String): Int =
    Math.floorMod("$id|$title".hashCode(), BookCoverColors.palettes.size)

private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
