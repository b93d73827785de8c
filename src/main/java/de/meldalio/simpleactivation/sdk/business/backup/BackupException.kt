/*
 * Declares an unchecked exception that carries no message and no cause.
 */
package de.meldalio.simpleactivation.sdk.business.backup

class BackupException : RuntimeException()
