package com.talsatix.app.web

import java.util.HashMap

/**
 * Drzi vrijednosti po kljucu kartice. Nakon prvog retain prihvaca samo kljuceve iz
 * zivog skupa.
 */
class PageHolder<T : Any> {
    private val items = HashMap<String, T>()
    private var live: Set<String>? = null

    val size: Int get() = items.size

    fun get(key: String): T? = items[key]

    /**
     * Drzi vrijednost, ali samo ako je kartica jos u zivotu ili zivi skup jos nije zadan.
     */
    fun keep(key: String, value: T) {
        // Until the first retain every key is kept; afterwards only keys in the last retained set
        // are kept, so an empty set blocks every later keep.
        if (live == null || live!!.contains(key)) items[key] = value
    }

    fun release(key: String) {
        items.remove(key)
    }

    fun clear() {
        items.clear()
    }

    /** Svede drzanje na kartice koje jos zive, a nista u zivom skupu ne dira. */
    fun retain(keys: Set<String>) {
        live = keys
        items.keys.retainAll(keys)
    }
}
