/*
 * Renders the home feed as one lazy column driven by a HomeModel's state. HomeScreen pushes the
 * caller's reachability into the controller, hands the hero block's artist slug to a prefetcher
 * while online, and bundles the controller and navigation callbacks into one HomeActions value.
 * HomeContent then lays out, in a fixed order, the greeting, the surf card, a status notice or
 * loading placeholders, and the blocks that pass the caller's filter. The greeting's salutation
 * comes from the local hour, which is re-read every minute, and the filter pills, skeletons and
 * notices are small leaf composables.
 */
package com.talsatix.app.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.LocalCanOpen
import com.talsatix.app.ui.HScrollRow
import com.talsatix.app.ui.ScrollToTopOn
import com.talsatix.app.ui.wideInset
import com.talsatix.shared.catalog.GreetingSlot
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.greetingSlot
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.platform.localHourOfDay
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

import kotlinx.coroutines.delay

/** How many placeholder cards the loading frame shows. */
private val SKELETONS = listOf(0, 1, 2)

/**
 * The home screen: the greeting, the surf card, status notices and the catalog feed of [controller]'s state.
 */
@Composable
fun HomeScreen(
  controller: HomeModel,
  firstName: String?,
  reachability: Reachability,
  onSurf: (() -> Unit)?,
  onTune: (() -> Unit)?,
  modifier: Modifier = Modifier,
  onScreen: (Screen) -> Unit = {},
  onLibrary: () -> Unit = {},
  /** Whether a destination can be opened right now. */
  canOpen: (Screen) -> Boolean = LocalCanOpen.current,
  /** Whether a block is shown at all. Default: every block is visible. */
  blockShown: (HomeBlock) -> Boolean = { true },
  /** Prefetches an artist; called with the hero's artist while online. */
  prefetchArtist: ((String) -> Unit)? = null,
) {
  // May be null; play then runs the controller's logic but the playback callback does nothing.
  val playback = LocalPlayback.current
  // Reachability is screen state owned by the caller; the controller reacts to changes.
  LaunchedEffect(reachability) { controller.onReachability(reachability) }
  // The hero's artist feeds the prefetcher.
  val heroArtist = controller.state.blocks
    .filterIsInstance<HomeBlock.Hero>()
    .firstNotNullOfOrNull { (it.target as? Screen.Artist)?.slug }
  // Only ONLINE counts; every other reachability value skips the prefetch.
  val online = reachability == Reachability.ONLINE
  // Keyed on both values, so the prefetch runs again when the hero's artist changes or when the
  // screen comes back online, for example OFFLINE to ONLINE with the same slug.
  LaunchedEffect(heroArtist, online) {
    if (online && heroArtist != null) prefetchArtist?.invoke(heroArtist)
  }
  // Rebuilt whenever any key changes; a caller passing a new lambda for onSurf, onScreen,
  // onLibrary or canOpen on each recomposition gets a new HomeActions each time.
  val site = LocalSiteOpener.current
  val actions = remember(controller, playback, onSurf, onScreen, onLibrary, canOpen, site) {
    // play routes the resolved items and start index from the controller into the current
    // playback.
    HomeActions(
      setMedia = controller::setMedia,
      setWave = controller::setWave,
      play = { ghost, from -> controller.play(ghost, from) { items, index -> playback?.play(items, index) } },
      retry = controller::retry,
      enterSurf = onSurf ?: {},
      openScreen = { screen -> logHomeOpen(screen); onScreen(screen) },
      openLibrary = onLibrary,
      canOpen = canOpen,
      openUrl = { path -> site.open(path) },
    )
  }
  // The surf card is shown only when onSurf is given, so the no-op fallback for enterSurf is never
  // reachable from that card.
  HomeContent(controller.state, firstName, actions, onSurf != null, onTune, blockShown, modifier)
}

/** The feed: greeting, surf card, status notices and the visible blocks. */
@Composable
private fun HomeContent(
  ui: HomeUi,
  firstName: String?,
  actions: HomeActions,
  showSurf: Boolean,
  onTune: (() -> Unit)?,
  blockShown: (HomeBlock) -> Boolean,
  modifier: Modifier,
) {
  val feed = rememberLazyListState()
  ScrollToTopOn(feed)
  // Whether the greeting is shown in the top bar instead of in the feed.
  val bar = LocalGreetingInBar.current
  // derivedStateOf lets readers recompose only when the boolean flips, not on every scroll pixel.
  // With the greeting in the bar, index 0 at offset 12 px already counts as pinned; without it,
  // pinning waits until index 1 is first.
  val pinnedAtTop by remember(bar) {
    derivedStateOf { feed.firstVisibleItemIndex >= 1 || (bar && feed.firstVisibleItemScrollOffset > 0) }
  }
  // The same inset is used on both sides, so the feed stays centred on wide screens.
  val column = wideInset()
  // Blocks hidden by [blockShown] are left out of the feed.
  val blocks = remember(ui.blocks, blockShown) { ui.blocks.filter(blockShown) }
  // Below a top bar that carries the greeting, the feed keeps a gap to it.
  val top = if (bar) OcDimens.gap else 0.dp
  // Item order: greeting, surf card, play-failure note, status notice or skeletons, then blocks.
  LazyColumn(
    modifier = modifier.fillMaxSize(),
    state = feed,
    contentPadding = PaddingValues(start = column, top = top, end = column, bottom = OcDimens.screenPadding),
    verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
  ) {
    // The greeting scrolls with the feed unless the top bar shows it.
    if (!bar) {
      // Fixed string keys keep each item's state stable when the items around it appear or
      // disappear.
      item(key = "greeting", contentType = "greeting") {
        Greeting(firstName)
      }
    }

    if (showSurf) {
      item(key = "surf", contentType = "surf") {
        SurfCard(ui, actions.enterSurf, onTune)
      }
    }

    if (ui.playFailed) {
      item(key = "playFailed", contentType = "note") {
      }
    }

    when (ui.status) {
      // Placeholders appear only when there are no blocks at all; while loading with blocks
      // already present, the blocks show without placeholders. This checks the unfiltered list, so
      // if every block is hidden the feed shows nothing.
      HomeStatus.LOADING ->
        if (ui.blocks.isEmpty()) {
          // Keys are "skeleton:0" to "skeleton:2", distinct from the block keys below.
          items(SKELETONS, key = { "skeleton:$it" }, contentType = { "skeleton" }) {
            Skeleton(first = it == 0)
          }
        }
      // Offline has no button, because Notice gets a null label.
      HomeStatus.OFFLINE -> item(key = "offline", contentType = "note") {
        Notice(ocString(OcStr.home_offline), null, actions)
      }
      // Unavailable offers a retry that calls the controller's retry.
      HomeStatus.UNAVAILABLE -> item(key = "unavailable", contentType = "note") {
        Notice(ocString(OcStr.home_unavailable), ocString(OcStr.home_retry), actions)
      }
      HomeStatus.READY -> Unit
    }

    // Lazy list keys must be unique, so each block's key must differ from the others and from the
    // fixed keys above. The content type is the block's class, so blocks of the same kind reuse
    // each other's compositions.
    items(
      blocks,
      key = { it.key },
      contentType = { it::class },
    ) { block ->
      HomeBlockItem(block, actions)
    }
  }
}

/**
 * The home screen's greeting: the time-of-day salutation, addressed by the first name when there is one.
 * The hour is re-read every minute so the salutation follows the clock.
 */
@Composable
fun homeGreeting(firstName: String?): String {
  // Read once when first composed; the effect below keeps it current.
  var hour by remember { mutableIntStateOf(localHourOfDay()) }
  // Keyed on Unit, so the loop starts once and is cancelled when the composable leaves
  // composition. The salutation can lag up to a minute: a read at 11:59:30 is next updated at
  // 12:00:30.
  LaunchedEffect(Unit) { while (true) { delay(60_000); hour = localHourOfDay() } }
  val salutation = ocString(
    when (greetingSlot(hour)) {
      GreetingSlot.HELLO -> OcStr.home_greeting_hello
      GreetingSlot.MORNING -> OcStr.home_greeting_morning
      GreetingSlot.AFTERNOON -> OcStr.home_greeting_afternoon
      GreetingSlot.EVENING -> OcStr.home_greeting_evening
      GreetingSlot.NIGHT -> OcStr.home_greeting_night
    },
  )
  // With a first name, the salutation and the name are the two format arguments; with null, the
  // bare salutation is returned.
  return if (firstName != null) ocString(OcStr.home_greeting_name, salutation, firstName) else salutation
}

/**
 * Full-width headline text with screen padding at the sides and a gap above, so it lines up with
 * the feed's cards.
 */
@Composable
private fun Greeting(firstName: String?) {
  Text(
    text = homeGreeting(firstName),
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = OcDimens.screenPadding)
      .padding(top = OcDimens.gap),
    color = MaterialTheme.colorScheme.onBackground,
    style = MaterialTheme.typography.headlineSmall,
  )
}

/** The localized label of a media-group pill. */
@Composable
private fun filterLabel(media: MediaFilter): String = ocString(
  when (media) {
    MediaFilter.ALL -> OcStr.home_filter_all
    MediaFilter.RADIO -> OcStr.home_filter_radio
    MediaFilter.PODCASTS -> OcStr.home_filter_podcasts
    // Books reuses the search screen's audiobooks string rather than a home-specific one.
    MediaFilter.BOOKS -> OcStr.search_tile_audiobooks
  },
)

/**
 * The media-group pills in one horizontal row, with a shade below it that fades in while the feed is
 * scrolled.
 */
@Composable
private fun PillRow(ui: HomeUi, actions: HomeActions, pinnedAtTop: Boolean) {
  // The row's spoken name.
  val groupLabel = ocString(OcStr.home_filters_label)
  // Animates between 0 and PILL_SHADE_ALPHA, so the shade fades instead of popping when the pinned
  // state changes.
  val shade by animateFloatAsState(
    targetValue = if (pinnedAtTop) PILL_SHADE_ALPHA else 0f,
    label = "pillShade",
  )
  // A Column, so the shade sits below the pills instead of over them.
  Column {
    // At large font scales the pills keep their natural widths instead of sharing the row by weight.
    val wide = LocalDensity.current.fontScale > PILL_FILL_MAX_FONT_SCALE
    // With wide set, the row is told it overflows and the pills take their natural widths.
    HScrollRow(
      modifier = Modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.background)
        .semantics { contentDescription = groupLabel },
      contentPadding = PaddingValues(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
      horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Pill order follows the declaration order of MediaFilter.
      MediaFilter.entries.forEach { filter ->
        val label = filterLabel(filter)
        Pill(
          label = label,
          selected = ui.media == filter,
          // A fixed id, not the label, so tests don't depend on the locale.
          testId = filterTestId(filter),
          modifier = when {
            // Labels of lengths 3 and 8 get weights 8 and 13, so the longer label gets 13/21 of
            // the space the two share.
            wide -> Modifier
            // Proportional to the label length, so longer labels get more of the row.
            else -> Modifier.weight(label.length + PILL_WEIGHT_BASE)
          },
        ) { actions.setMedia(filter) }
      }
    }
    // A strip of smallGap height, fading from black at the current shade alpha to transparent; at
    // alpha 0 it is invisible but still takes its height.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(OcDimens.smallGap)
        .background(
          Brush.verticalGradient(
            listOf(
              Color.Black.copy(alpha = shade),
              Color.Transparent,
            ),
          ),
        ),
    )
  }
}

/** The test id of a media-group pill. */
@Composable
private fun filterTestId(media: MediaFilter): String = when (media) {
  // Literal ids, so tests find the same pill in every locale.
  MediaFilter.ALL -> "home.filter.all"
  MediaFilter.RADIO -> "home.filter.radio"
  MediaFilter.PODCASTS -> "home.filter.podcasts"
  MediaFilter.BOOKS -> "home.filter.books"
}

/** A selectable filter pill with a single-line label. */
@Composable
private fun Pill(label: String, selected: Boolean, testId: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
  val colors = MaterialTheme.colorScheme
  // Clipping comes before the background and the click handler, so both the fill and the ripple
  // follow the rounded shape. Padding comes last, so the whole pill stays clickable. The
  // radio-button role together with the selected flag lets accessibility services announce which
  // filter is active.
  Row(
    modifier = modifier
      .clip(PillShape)
      .background(if (selected) colors.primary else colors.surfaceVariant)
      .border(1.dp, if (selected) colors.primary else colors.outlineVariant, PillShape)
      .ocClickable(label, Role.RadioButton, onClick)
      .semantics { this.selected = selected }
      .ocTestId(testId)
      .padding(horizontal = OcDimens.smallGap),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Kept to one line without wrapping, so a pill's height does not grow with its label.
    Text(
      text = label,
      color = if (selected) colors.onPrimary else colors.onSurface,
      style = MaterialTheme.typography.labelLarge,
      softWrap = false,
      maxLines = 1,
    )
  }
}

/** Peak alpha of the shade below the pill row while the feed is scrolled. */
private const val PILL_SHADE_ALPHA = 0.45f

/** Above this font scale the pills keep their natural widths. */
private const val PILL_FILL_MAX_FONT_SCALE = 1.3f

/** Added to each label's length to weight a pill's share of the row. */
private const val PILL_WEIGHT_BASE = 5f

/** The shape shared by every filter pill. */
private val PillShape = RoundedCornerShape(OcDimens.cardCorner)

/**
 * A placeholder card while the feed loads. Only the first one carries the localized loading description.
 */
@Composable
private fun Skeleton(first: Boolean) {
  val loading = ocString(OcStr.home_loading)
  // Only the first placeholder sets a description, so a screen reader announces loading once
  // instead of three times.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = OcDimens.screenPadding)
      .height(OcDimens.skeletonHeight)
      .clip(RoundedCornerShape(OcDimens.cardCorner))
      .background(MaterialTheme.colorScheme.surfaceVariant)
      .semantics { if (first) contentDescription = loading },
  )
}

/** A status message, with a retry button when [button] is given. */
@Composable
private fun Notice(text: String, button: String?, actions: HomeActions) {
  Column(
    modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
    verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(text = text, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
    // The retry button is shown only when a label is given, and it calls the shared retry action.
    if (button != null) PlateButton(button, button, actions.retry)
  }
}
