/*
 * Maps numeric volume codes to Android audio stream types and string resources, and builds short
 * log labels for those codes. VolumeType holds each stream's code, and VolumeUtils looks a type up
 * by that code before naming it.
 */
package de.meldalio.simpleactivation.sdk.repository.model

import android.media.AudioManager
import de.meldalio.simpleactivation.sdk.R

class VolumesData {

    enum class VolumeType(val code: Int, val streamType: Int, val resId: Int) {
        VOICE_CALL(0, AudioManager.STREAM_VOICE_CALL, R.string.settings_volume_voice_call),
        SYSTEM(1, AudioManager.STREAM_SYSTEM, R.string.settings_volume_system),
        MUSIC(2, AudioManager.STREAM_MUSIC, R.string.settings_volume_music),
        RING(3, AudioManager.STREAM_RING, R.string.settings_volume_ring),
        ALARMS(4, AudioManager.STREAM_ALARM, R.string.settings_volume_alarms),
        NOTIFICATIONS(5, AudioManager.STREAM_NOTIFICATION, R.string.settings_volume_notifications);


        companion object {
            /**
             * Looks up by ordinal, so each code must equal its constant's position in the
             * declaration; a code below 0 or above 5 throws ArrayIndexOutOfBoundsException.
             */
            fun fromCode(code: Int): VolumeType {
                return values()[code]
            }
        }
    }

    class VolumeUtils {
        companion object {
            /**
             * Joins the code, a dash and an English name, so 2 gives "2-Music volume"; an
             * out-of-range code throws in fromCode before any name is chosen.
             */
            fun typeToMsg(typeCode: Int): String {
                val builder = StringBuilder()
                builder.append(typeCode.toString()).append("-")

                val type = VolumeType.fromCode(typeCode)
                val desc = when (type) {
                    VolumeType.VOICE_CALL -> "Voice call volume"
                    VolumeType.SYSTEM -> "System volume"
                    VolumeType.MUSIC -> "Music volume"
                    VolumeType.RING -> "Ring volume"
                    VolumeType.ALARMS -> "Alarms volume"
                    VolumeType.NOTIFICATIONS -> "Notifications volume"
                    else -> "Unknown"
                }

                builder.append(desc)

                return builder.toString()
            }
        }
    }

    companion object {
        val VOLUMES_URI = "content://com.android.volumes"
    }
}
