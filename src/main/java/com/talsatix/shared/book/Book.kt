/*
 * An audiobook's page as the app shows it: its sections, the screen-cache key, where listening
 * resumes and how far through the whole book that is.
 */
package com.talsatix.shared.book

import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.store.StoredPosition

/** The parts of a book page, top to bottom. */
enum class BookSection { HERO, PLAY, ABOUT, CHAPTERS, SITE }

/** Where a book resumes: the chapter's index in the page's list, its 1-based number, and the position in it. */
data class BookResume(val chapterIndex: Int, val sectionNumber: Int, val positionMs: Long)

/** The screen-cache key of a book page. */
fun bookKey(slug: String): String = "book/$slug"

/** The sections [page] shows: Play and Chapters only with chapters, About only with a description. */
fun bookSections(page: BookPage): List<BookSection> = buildList {
    add(BookSection.HERO)
    if (page.chapters.isNotEmpty()) add(BookSection.PLAY)
    if (!page.description.isNullOrBlank()) add(BookSection.ABOUT)
    if (page.chapters.isNotEmpty()) add(BookSection.CHAPTERS)
    add(BookSection.SITE)
}

/**
 * Where [page] resumes from the stored position: its chapter (by id, else by number) at the
 * stored place; a chapter played to the end resumes at the start of the next one. Null with
 * nothing stored, no matching chapter, or the last chapter finished.
 */
fun bookResume(page: BookPage, stored: StoredPosition?): BookResume? {
    val input = stored?.input ?: return null
    var at = page.chapters.indexOfFirst { it.id == input.chapterId }
    if (at < 0) at = input.chapter?.let { n -> page.chapters.indexOfFirst { it.number.toLong() == n } } ?: -1
    if (at < 0) return null
    if (input.completed) {
        val next = at + 1
        if (next >= page.chapters.size) return null
        return BookResume(next, page.chapters[next].number, 0L)
    }
    return BookResume(at, page.chapters[at].number, input.positionMs.coerceAtLeast(0))
}

/** The resume point worth showing: none at the very start of the first chapter. */
fun bookResumeToShow(resume: BookResume?): BookResume? =
    resume?.takeUnless { it.chapterIndex == 0 && it.positionMs < 1_000L }

/**
 * How far through the book [resume] is (0..1): the earlier chapters plus the position, over the
 * whole length. Null when a length needed is unknown or the book has no length.
 */
fun bookProgress(chapterSeconds: List<Int?>, resume: BookResume): Float? {
    if (chapterSeconds.any { it == null }) return null
    val total = chapterSeconds.sumOf { it!!.toLong() } * 1000L
    if (total <= 0L || resume.chapterIndex !in chapterSeconds.indices) return null
    val before = chapterSeconds.take(resume.chapterIndex).sumOf { it!!.toLong() } * 1000L
    return ((before + resume.positionMs).toFloat() / total).coerceIn(0f, 1f)
}
