package family.mcd.admin

internal object FamilyPresentation {
    /**
     * Hidden, disabled and system accounts are never shown. An administrator account is shown
     * only when it is managed.
     */
    fun visibleAccount(hidden: Boolean, admin: Boolean, disabled: Boolean, system: Boolean, managed: Boolean) =
        !hidden && !disabled && !system && (managed || !admin)
}
