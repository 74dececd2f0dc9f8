/*
 * Keeps a concurrent cache of ShowPrefs per account and podcast in front of ShowPrefsSettings.
 * Storage reads and writes run on the io executor. The callback of load gets its result on main. A
 * Compose int state makes readers of current recompose after loads, writes and invalidation.
 */
package com.talsatix.app.show

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.catalog.newConcurrentMap
import com.talsatix.shared.show.ShowPrefs
import com.talsatix.shared.show.decodeShowPrefs
import com.talsatix.shared.show.encodeShowPrefs
import com.talsatix.shared.show.showPrefsKey
import com.talsatix.shared.store.AccountId
import java.util.concurrent.Executor

class ShowPrefsStore(
    private val settings: ShowPrefsSettings,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
) {
    private val cache: MutableMap<String, ShowPrefs> = newConcurrentMap()

    private var version by mutableIntStateOf(0)

    var onChanged: ((String, ShowPrefs) -> Unit)? = null

    /**
     * The key joins account and podcast with a pipe, so invalidate can drop one account's entries
     * by prefix.
     */
    private fun key(acc: AccountId, podcastId: String): String = "${acc.value}|$podcastId"

    fun current(podcastId: String): ShowPrefs {
        // Reading the version makes Compose readers recompose when prefs change.
        version
        return cache[key(account(), podcastId)] ?: ShowPrefs()
    }

    /**
     * When the cache has an entry, done runs synchronously. Otherwise the read runs on io, then
     * version is bumped and done runs on main. The account is captured first, so a switch
     * meanwhile still reads the old account.
     */
    fun load(podcastId: String, done: (ShowPrefs) -> Unit) {
        val acc = account()
        cache[key(acc, podcastId)]?.let {
            done(it)
            return
        }
        io.execute {
            val read = readNow(acc, podcastId)
            main.execute {
                version++
                done(read)
            }
        }
    }

    fun readNow(podcastId: String): ShowPrefs = readNow(account(), podcastId)

    private fun readNow(acc: AccountId, podcastId: String): ShowPrefs {
        val k = key(acc, podcastId)
        cache[k]?.let { return it }
        val read =
            try {
                decodeShowPrefs(settings.get(acc, showPrefsKey(podcastId)))
            } catch (_: RuntimeException) {
                // Failed reads return defaults without caching them, so the next call tries
                // storage again.
                return ShowPrefs()
            }
        // putIfAbsent keeps a value that set stored meanwhile instead of overwriting it with this
        // older read.
        return cache.putIfAbsent(k, read) ?: read
    }

    fun invalidate(acc: AccountId) {
        val prefix = "${acc.value}|"
        cache.keys.removeAll { it.startsWith(prefix) }
        // The bump goes through main, as in load.
        main.execute { version++ }
    }

    /**
     * The cache and version change at once. The stored write happens later on io and drops errors,
     * so the cache can stay ahead of storage. onChanged does not wait for that write.
     */
    fun set(podcastId: String, prefs: ShowPrefs) {
        val acc = account()
        cache[key(acc, podcastId)] = prefs
        version++
        io.execute {
            try {
                settings.put(acc, showPrefsKey(podcastId), encodeShowPrefs(prefs))
            } catch (_: RuntimeException) {
            }
        }
        onChanged?.invoke(podcastId, prefs)
    }
}
