/*
 * The rows of the account hub, their groups, and what a tap on each does: edit a profile field, open
 * Preferences or Devices, or open a page of the website.
 */
package com.talsatix.shared.account

/** The hub's sections, in screen order. */
enum class AccountGroup { PROFILE, PREFERENCES, DEVICES, SECURITY }

/** One row of the account hub. */
enum class AccountRow(val group: AccountGroup) {
    NAME(AccountGroup.PROFILE),
    USERNAME(AccountGroup.PROFILE),
    BIO(AccountGroup.PROFILE),
    LOCATION(AccountGroup.PROFILE),
    WEBSITE(AccountGroup.PROFILE),
    PRIVACY(AccountGroup.PREFERENCES),
    EMAIL_LANGUAGE(AccountGroup.PREFERENCES),
    DEVICES(AccountGroup.DEVICES),
    PASSWORD(AccountGroup.SECURITY),
    EMAIL(AccountGroup.SECURITY),
    DELETE(AccountGroup.SECURITY),
}

/** What a tap on a row does. */
sealed interface RowAction {
    data class Edit(val field: ProfileField) : RowAction
    data object Preferences : RowAction
    data object Devices : RowAction
    /** Opens [path] of the website (the site opener adds the origin). */
    data class Site(val path: String) : RowAction
}

/** The hub's rows and their actions. */
object AccountRows {
    /** The rows of [group], in screen order. */
    fun rows(group: AccountGroup): List<AccountRow> = AccountRow.entries.filter { it.group == group }

    /** The action of [row]: profile rows edit their field; password, email and delete go to the site. */
    fun action(row: AccountRow): RowAction = when (row) {
        AccountRow.NAME -> RowAction.Edit(ProfileField.NAME)
        AccountRow.USERNAME -> RowAction.Edit(ProfileField.USERNAME)
        AccountRow.BIO -> RowAction.Edit(ProfileField.BIO)
        AccountRow.LOCATION -> RowAction.Edit(ProfileField.LOCATION)
        AccountRow.WEBSITE -> RowAction.Edit(ProfileField.WEBSITE)
        AccountRow.PRIVACY, AccountRow.EMAIL_LANGUAGE -> RowAction.Preferences
        AccountRow.DEVICES -> RowAction.Devices
        AccountRow.PASSWORD -> RowAction.Site("/profile/settings?tab=security")
        AccountRow.EMAIL -> RowAction.Site("/profile/settings?tab=account")
        AccountRow.DELETE -> RowAction.Site("/profile/settings?tab=account&section=delete")
    }
}
