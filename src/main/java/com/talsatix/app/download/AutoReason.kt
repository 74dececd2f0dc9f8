package com.talsatix.app.download

/** What woke the auto rebuild. **/
enum class AutoReason { FOREGROUND, NETWORK, SWITCH, FOLLOW, DEBUG }
