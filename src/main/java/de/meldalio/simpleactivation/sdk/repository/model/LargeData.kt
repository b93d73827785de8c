package de.meldalio.simpleactivation.sdk.repository.model

class LargeData private constructor() {

    private var largeData: Any? = null
    private var sync = 0

    // Returns the stored data only if the given value matches the latest sync counter
    internal fun getLargeData(syncValue: Int): Any? {
        return if (syncValue == sync) {
            largeData
        } else {
            null
        }
    }

    /**
     * Each store increments the counter and returns it as a token. For example, if two stores
     * return 1 and then 2, getLargeData(1) returns null.
     */
    internal fun setLargeData(largeData: Any): Int {
        this.largeData = largeData
        return ++sync
    }

    companion object {

        private var instance: LargeData? = null

        @Synchronized
        fun get(): LargeData {
            return instance ?: LargeData().also {
                instance = it
            }
        }
    }

}
