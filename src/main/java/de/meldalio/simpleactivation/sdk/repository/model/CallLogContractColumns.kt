/*
 * Defines the call-log column names as plain string constants on a companion object, so callers
 * read them without creating an instance.
 */
package de.meldalio.simpleactivation.sdk.repository.model

/**
 * Columns in the call-log content provider.
 */
class CallLogContractColumns {
  companion object {
    val CALL_ID = "_id"
    val CALL_CACHED_NAME = "name"
    val CALL_CACHED_NUMBER_LABEL = "numberlabel"
    val CALL_CACHED_NUMBER_TYPE = "numbertype"
    val CALL_DATE = "date"
    val CALL_DURATION = "duration"
    val CALL_IS_READ = "is_read"
    val CALL_NEW = "new"
    val CALL_NUMBER = "number"
    val CALL_TYPE = "type"
  }
}
