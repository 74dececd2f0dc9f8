package com.talsatix.app.account

/** Success notice. A failure is [PhotoPhase.Failed] — both clear alike. */
enum class AccountNotice { PHOTO_SAVED, PHOTO_REMOVED }
