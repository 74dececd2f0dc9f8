/*
 * Stands in for the server's request routing: the area routes the stand-in server asks, in order
 * (each area adds its object here, one line).
 */
package com.talsatix.stubs.server

/** Every area's routes; the first non-null answer wins. */
val ROUTES: List<StubRoutes> = listOf<StubRoutes>(
    CatalogRoutes,
    AuthRoutes,
    LibraryRoutes,
    DiscoverRoutes,
    DirectoryRoutes,
    AccountRoutes,
    MediaRoutes,
    StreamRoutes,
    ArtRoutes,
    WebRoutes,
)
