/*
 * Maps integer sound type codes to enum values and readable labels. fromCode finds the constant
 * for a code, and typeToMsg turns the result into a "code-label" string.
 */
package de.meldalio.simpleactivation.sdk.repository.model

class SystemSoundData {

    enum class SystemSoundType( val code : Int) {
        RINGTONE(1),
        NOTIFICATION(2),
        ALARM(3),
        DEFAULT_RINGTONE(114),
        DEFAULT_NOTIFICATION(115),
        DEFAULT_ALARM(116);

        companion object {
            /**
             * Scans all six constants and returns null for any code that is not listed, such as 0
             * or 4.
             */
            infix fun fromCode(code:Int) : SystemSoundType? {
                for (targetEnum in values()) {
                    if (targetEnum.code == code) {
                        return targetEnum
                    }
                }
                return null
            }
        }
    }

    class SystemSoundUtils {
        companion object {

            /**
             * For example, 115 gives "115-Default notification" and 7 gives "7-Unknown". The raw
             * code stays in front even when the type is known.
             */
            infix fun typeToMsg(code: Int) = StringBuilder().append("$code-").append(
                    when( SystemSoundType fromCode code) {
                        SystemSoundType.RINGTONE -> "Ringtone"
                        SystemSoundType.NOTIFICATION -> "Notification"
                        SystemSoundType.ALARM -> "Alarm"
                        SystemSoundType.DEFAULT_RINGTONE -> "Default ringtone"
                        SystemSoundType.DEFAULT_NOTIFICATION -> "Default notification"
                        SystemSoundType.DEFAULT_ALARM -> "Default alarm"
                        else ->"Unknown"
                    }
            ).toString()

            /**
             * Collects into a LinkedHashSet, so the results follow the input set's iteration
             * order, and distinct codes give distinct strings.
             */
            fun typesToMsgs(soundTypes: Set<Int>): Set<String> = soundTypes.mapTo(LinkedHashSet()) { typeToMsg(it) }
        }
    }
}
