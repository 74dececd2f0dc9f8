package com.talsatix.app.home

/** Loading until the first answer; ready; offline; or unavailable. */
enum class HomeStatus { LOADING, READY, OFFLINE, UNAVAILABLE }
