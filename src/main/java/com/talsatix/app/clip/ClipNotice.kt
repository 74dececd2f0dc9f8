/*
 * Card notices; a tap retries PLAY_FAILED, OFFLINE or UNAVAILABLE, and UNAVAILABLE may auto-skip.
 */
package com.talsatix.app.clip

enum class ClipNotice { DRIFT, UNAVAILABLE, PLAY_FAILED, OFFLINE, EPISODE_ONLY, NONE_PLAYABLE }
