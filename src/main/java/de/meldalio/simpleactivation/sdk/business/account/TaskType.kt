/*
 * Lists the task kinds that TaskManager uses as keys for tracking and cancelling tasks.
 */
package de.meldalio.simpleactivation.sdk.business.account

enum class TaskType { WRITE, READ, RESTORE, BACKUP, SCAN, VALIDATE }
