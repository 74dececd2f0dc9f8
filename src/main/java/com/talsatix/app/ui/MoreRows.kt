package com.talsatix.app.ui

import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.ui.strings.OcStr

/** The top discovery tiles (every tile opens a native [Screen] or a tab root). */
val moreTileRows = listOf(
    tile("audiobooks", OcStr.search_tile_audiobooks, MoreTarget.Native(Screen.AudiobookHub)),
    tile("you",        OcStr.tab_you,                MoreTarget.TabRoot(Tab.YOU)),
    tile("charts",     OcStr.charts_breadcrumb,      MoreTarget.Native(Screen.Charts)),
    tile("search",     OcStr.tab_search,             MoreTarget.TabRoot(Tab.SEARCH)),
    tile("genres",     OcStr.search_tile_genres,     MoreTarget.Native(Screen.Genres)),
    tile("locations",  OcStr.search_tile_locations,  MoreTarget.Native(Screen.Locations)),
    tile("collections",OcStr.search_tile_collections,MoreTarget.Native(Screen.Collections)),
)

/**
 * Status defaults to SITE unless the caller passes another, as blog and tv do with INTERIM.
 */
private fun site(id: String, label: OcStr, path: String, section: MoreSection, status: MoreStatus = MoreStatus.SITE) =
    MoreRow(id, label, MoreTarget.Site(path), status, section)

private fun page(id: String, label: OcStr, path: String, section: MoreSection, status: MoreStatus = MoreStatus.SITE) =
    MoreRow(id, label, MoreTarget.Page(path), status, section)

/**
 * Tiles are always NATIVE and always in BROWSE, whatever their target.
 */
private fun tile(id: String, label: OcStr, target: MoreTarget) =
    MoreRow(id, label, target, MoreStatus.NATIVE, MoreSection.BROWSE)

/** The Menu's sections in display order: the discovery tiles plus Community, the READ
 *  surfaces (Blog, Radio Guide, TV), the ACCOUNT links (Studio + Language, signed-in only),
 *  then Help / Contact / About and the LEGAL set (Terms, Privacy, Copyright, DMCA). */
fun moreSections(signedIn: Boolean): List<Pair<MoreSection, List<MoreRow>>> {
    val discovery = moreTileRows + page("community", OcStr.nav_community, "/community", MoreSection.BROWSE)
    val read = listOf(
        page("blog", OcStr.nav_blog, "/blog", MoreSection.READ, MoreStatus.INTERIM),
        MoreRow("radio_guide", OcStr.footer_radio_guide, MoreTarget.Native(Screen.RadioGuide), MoreStatus.NATIVE, MoreSection.READ),
        site("tv", OcStr.nav_tv, "/tv", MoreSection.READ, MoreStatus.INTERIM),
    )
    // The value is null rather than an empty list, so no empty ACCOUNT section is added.
    val account = if (signedIn) listOf(
        // Studio has no native surface, so it opens on the site.
        site("studio", OcStr.you_studio, "/studio", MoreSection.ACCOUNT),
        // Language row -> the native Preferences destination.
        MoreRow("language", OcStr.you_language, MoreTarget.Native(Screen.Preferences), MoreStatus.NATIVE, MoreSection.ACCOUNT),
    ) else null
    val help = listOf(
        page("help", OcStr.you_help, "/help", MoreSection.HELP),
        page("contact", OcStr.footer_contact, "/contact", MoreSection.HELP),
        page("about", OcStr.footer_about, "/about", MoreSection.HELP),
    )
    // Fragment route so the DMCA entry lands on the DMCA section of the Copyright page.
    val legal = listOf(
        page("terms", OcStr.footer_terms, "/terms", MoreSection.LEGAL),
        page("privacy", OcStr.footer_privacy, "/privacy", MoreSection.LEGAL),
        page("copyright", OcStr.footer_copyright, "/copyright", MoreSection.LEGAL),
        page("dmca", OcStr.footer_dmca, "/copyright#sec-6-dmca-notice", MoreSection.LEGAL),
    )
    // The add order here is the display order and follows the MoreSection declaration order.
    return buildList {
        add(MoreSection.BROWSE to discovery)
        add(MoreSection.READ to read)
        // Signed out, ACCOUNT is skipped, so the section count drops from five to four.
        if (account != null) add(MoreSection.ACCOUNT to account)
        add(MoreSection.HELP to help)
        add(MoreSection.LEGAL to legal)
    }
}

/** All Menu rows, in display order (discovery → read → account → help → legal). */
fun moreRows(signedIn: Boolean): List<MoreRow> =
    moreSections(signedIn).flatMap { it.second }

/** The number of rows outside the LEGAL section plus one, paired with the number of
 *  sections. */
fun moreOpenCounts(signedIn: Boolean): Pair<Int, Int> {
    val sections = moreSections(signedIn)
    // LEGAL rows never count toward the open rows, however many legal pages exist.
    val openRows = sections
        .filter { it.first != MoreSection.LEGAL }
        .sumOf { it.second.size }
    // Worked count: signed in, 8 discovery + 3 read + 2 account + 3 help = 16 rows, so 17 to 5;
    // signed out, 14 rows, so 15 to 4.
    return (openRows + 1) to sections.size
}
