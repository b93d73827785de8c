/*
 * Exception whose message defaults to a generic text about a failed transfer.
 */
package de.meldalio.simpleactivation.sdk.business.transfer

data class SourceExhaustedException(override val message: String = "The transfer has failed"): Exception()
