/*
 * Navigation that welcome fragments ask of their host activity, which BaseWelcomeFragment checks
 * for at attach time.
 */
package de.meldalio.simpleactivation.sdk.ui.welcome

interface WelcomeCallback {
    fun openMoreInfo()
    fun openSetup()
}
