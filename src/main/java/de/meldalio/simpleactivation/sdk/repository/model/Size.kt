package de.meldalio.simpleactivation.sdk.repository.model

object Size {
    val KB: Long = 1024
    val MB = 1024 * KB

    /**
     * Integer division truncates, and units switch at 1024, so 5,000,000 bytes
     * gives 4882 KB, then 4 MB, printed as "4 MB".
     */
    fun print(bytes: Long): String {
        val k = bytes / KB
        val m = k / KB
        val g = m / KB

        return if (k < KB) {
            "$k KB"
        } else if (m < KB) {
            "$m MB"
        } else {
            "$g GB"
        }
    }
}
