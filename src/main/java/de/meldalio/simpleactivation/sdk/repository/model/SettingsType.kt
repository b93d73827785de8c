/*
 * Lists the setting categories, each with a numeric code plus string and drawable resource ids for
 * display. fromCode maps a code back to its constant, and SettingsItem.isMediaSetting checks
 * groups against the media code list.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import de.meldalio.simpleactivation.sdk.R

enum class SettingsType constructor(val code: Int, val textId: Int, val resId: Int) {
    WALLPAPER(0, R.string.settings_wallpaper, R.drawable.icon_cat_wallpaper),
    RING_SOUNDS(1, R.string.settings_ring_tones, R.drawable.icon_cat_system_sounds),
    NOTIFICATION_SOUNDS(2, R.string.settings_notifications, R.drawable.icon_cat_system_sounds),
    ALARM_SOUNDS(3, R.string.settings_alarms, R.drawable.icon_cat_system_sounds),
    VOLUMES(4, R.string.settings_volumes, R.drawable.icon_cat_system_sounds);

    companion object {

        /**
         * Scans every constant in turn and returns null when none has the code, as with 7.
         */
        fun fromCode(code: Int): SettingsType? {
            for (`val` in values()) {
                if (`val`.code == code) {
                    return `val`
                }
            }
            return null
        }

        fun isMedia(code: Int): Boolean {
            return mediaTypes.contains(code)
        }

        /**
         * Holds the codes of every constant except VOLUMES, so isMedia(2) is true and isMedia(4)
         * is false. The getter builds a new list on each read.
         */
        val mediaTypes: List<Int>
            get() = listOf(WALLPAPER.code, RING_SOUNDS.code, NOTIFICATION_SOUNDS.code, ALARM_SOUNDS.code)
    }
}
