/*
 * Checks how photo upload answers are read into a stored path or a failure kind, which failure
 * kinds halt the upload queue, and how results are written into the return URL.
 */
package com.talsatix.shared.community

import com.talsatix.shared.community.PostPhotoPaths.Failure
import com.talsatix.shared.community.PostPhotoPaths.Upload
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.UnreachableReason
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PostPhotoPathsTest {
    private fun http(status: Int, body: String = "") = SyncAnswer.Http(status, "application/json", null, null, body)

    @Test
    fun uploadAnswersMapToAPathOrAFailure() {
        // A 201 with a path is done; a 200 with broken JSON is a SERVER failure, 413 is SIZE and
        // an unreachable answer is NET.
        assertEquals(Upload.Done("/community/images/a.jpg"), PostPhotoPaths.readUpload(http(201, """{"path":"/community/images/a.jpg"}""")))
        assertEquals(Upload.Failed(Failure.SERVER), PostPhotoPaths.readUpload(http(200, "{oops")))
        assertEquals(Upload.Failed(Failure.SIZE), PostPhotoPaths.readUpload(http(413)))
        assertEquals(Upload.Failed(Failure.NET), PostPhotoPaths.readUpload(SyncAnswer.Unreachable(UnreachableReason.CONNECTION)))
    }

    @Test
    fun onlyFailuresThatWouldRepeatStopTheQueue() {
        // Network and auth failures stop the queue, while size and type failures let the rest go
        // on.
        assertTrue(PostPhotoPaths.stopsQueue(Failure.NET))
        assertTrue(PostPhotoPaths.stopsQueue(Failure.AUTH))
        assertFalse(PostPhotoPaths.stopsQueue(Failure.SIZE))
        assertFalse(PostPhotoPaths.stopsQueue(Failure.TYPE))
    }

    @Test
    fun returnUrlCarriesTheResultBeforeTheFragment() {
        // The key, the URL-encoded photo path and the lower-case failure name are added after the
        // existing query and before the fragment, which stays last.
        assertEquals(
            "https://s.example/post?x=1&key=k&photo=%2Fa.jpg&failed=size#top",
            PostPhotoPaths.returnUrl("https://s.example/post?x=1#top", "k", listOf("/a.jpg"), listOf(Failure.SIZE)),
        )
    }
}
