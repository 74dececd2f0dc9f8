/*
 * Uploads a list of photo URIs one at a time for a key, then turns the uploaded paths and failures
 * into a return URL and publishes it as result. start sets ui on the caller's thread and runs the
 * loop on the net executor. Progress updates and the final clearing of ui go back through the main
 * executor. cancel only raises a volatile flag, which the loop checks before each photo. Each
 * photo passes through one, which prepares the bytes, sends them with transport and maps the
 * answer with PostPhotoPaths.readUpload.
 */
package com.talsatix.app.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.account.PhotoResult
import com.talsatix.app.account.PhotoSource
import com.talsatix.shared.community.PostPhotoPaths
import com.talsatix.shared.community.PostPhotoPaths.Failure
import com.talsatix.shared.community.PostPhotoPaths.Upload
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import java.util.ArrayList
import java.util.concurrent.Executor
import kotlin.random.Random

/**
 * Stanje slanja fotografija na jednoj kartici: tece li slanje i koji je posljednji
 * rezultat. Slanje ide na niti za mrezu, a svaka promjena stanja koje gleda sucelje
 * ide na glavnu nit.
 */
class PostPhotoController(
    private val transport: SyncTransport,
    private val account: () -> AccountId?,
    private val source: PhotoSource,
    private val net: Executor,
    private val main: Executor,
    private val random: Random,
    private val log: (String) -> Unit,
) {
    /** Otkucaj koliko je na djelu, graditelju je jasno da dijeljenje vec tece. */
    var ui: PostPhotoUi? by mutableStateOf(null)
        /**
         * ui is set to PostPhotoUi(1, total) in start and cleared only in the final main task, so
         * running stays true for the whole run.
         */
        private set

    /** Otkucaj je li dok tece dijeljenje. */
    val running: Boolean get() = ui != null

    /** Kartici na koju se radnja razrijesila, uzmi ju i zaboravi. */
    var result: String? by mutableStateOf(null)
        /**
         * A finished run stores its target here until takeResult clears it; a later run overwrites
         * any value that was not taken.
         */
        private set

    /**
     * Written by cancel on the caller's thread and read by the loop on the net thread.
     */
    @Volatile
    private var cancelled = false

    /**
     * Returns the pending target once and clears it, so the same target is not handled twice;
     * returns null when nothing is pending.
     */
    fun takeResult(): String? {
        val value = result
        result = null
        return value
    }

    /** Dijeli uzorke i kad je gotovo kaze vratima kamo treba. */
    fun start(
        uris: List<String>,
        key: String,
        returnUrl: String,
    ): Boolean {
        // Returns false without starting anything if a run is in progress or there are no URIs.
        if (running || uris.isEmpty()) return false
        cancelled = false
        val total = uris.size
        // Set before the task is queued, so a second start made right away already sees running.
        ui = PostPhotoUi(1, total)
        log("start total=$total")
        net.execute {
            val paths = ArrayList<String>()
            val failures = ArrayList<Failure>()
            for ((i, uri) in uris.withIndex()) {
                if (cancelled) break
                // Progress is posted before each upload; for example, the third of five photos
                // shows PostPhotoUi(3, 5).
                main.execute { if (running) ui = PostPhotoUi(i + 1, total) }
                when (val step = one(uri, i + 1, total)) {
                    is Upload.Done -> paths.add(step.path)
                    is Upload.Failed -> {
                        failures.add(step.failure)
                        // The failure is already recorded; stopsQueue only decides whether the
                        // rest of the list is skipped.
                        if (PostPhotoPaths.stopsQueue(step.failure)) break
                    }
                }
            }
            // Built even after a cancel or a stop, so the target still carries whatever was
            // uploaded.
            val target = PostPhotoPaths.returnUrl(returnUrl, key, paths, failures)
            log("end ok=${paths.size} failed=${failures.size} cancelled=$cancelled")
            // Clearing ui and setting result in one main task means running ends in the same step
            // the result appears.
            main.execute {
                ui = null
                result = target
            }
        }
        return true
    }

    /** Prekidni cim se moze; poslani uzorak se ne vraca nazad. */
    fun cancel() {
        // The photo in flight still finishes; the loop stops before the next one.
        if (running) {
            cancelled = true
            log("cancel")
        }
    }

    private fun one(
        uri: String,
        n: Int,
        total: Int,
    ): Upload {
        // With no account, the photo fails as NET without being read.
        val who = account() ?: return Upload.Failed(Failure.NET)
        val prepared =
            try {
                source.prepare(uri)
            } catch (e: Exception) {
                PhotoResult.Unreadable
            }
        return when (prepared) {
            PhotoResult.Unreadable -> {
                log("photo $n/$total failure=type local=1")
                Upload.Failed(Failure.TYPE)
            }

            PhotoResult.TooLarge -> {
                log("photo $n/$total failure=size local=1")
                Upload.Failed(Failure.SIZE)
            }

            is PhotoResult.Ready -> {
                try {
                    val request =
                        SyncRequest(
                            who,
                            "POST",
                            "/api/v2/community/images",
                            null,
                            null,
                            true,
                            rawBody = prepared.bytes,
                            contentType = "image/jpeg",
                        )

                    val answer: SyncAnswer =
                        try {
                            transport.exchange(request)
                        } catch (e: Exception) {
                            // A transport exception becomes an unreachable answer, so readUpload
                            // turns it into a failure instead of ending the loop.
                            SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
                        }

                    val result = PostPhotoPaths.readUpload(answer)
                    // Non-HTTP answers are logged with status 0.
                    val status = (answer as? SyncAnswer.Http)?.status ?: 0
                    log(
                        "photo $n/$total bytes=${prepared.bytes.size} status=$status" +
                            " result=${if (result is Upload.Done) "ok" else (result as Upload.Failed).failure.code}",
                    )
                    result
                } finally {
                    // Cleanup runs even if building the request or reading the answer throws.
                    prepared.cleanup()
                }
            }
        }
    }
}
