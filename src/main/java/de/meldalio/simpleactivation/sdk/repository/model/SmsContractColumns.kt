/*
 * Holds the column names of Android's SMS content provider as strings in a companion object, so
 * callers read them as SmsContractColumns.SMS_BODY and so on without an instance. Each property
 * has a private setter, so code outside this class can read a name but not reassign it, and the
 * shown code never reassigns any.
 */
package de.meldalio.simpleactivation.sdk.repository.model

class SmsContractColumns {
    companion object {
        var SMS_ID = "_id"
            private set
        var SMS_ADDRESS = "address"
            private set
        var SMS_BODY = "body"
            private set
        var SMS_DATE = "date"
            private set
        var SMS_DATE_SENT = "date_sent"
            private set
        var SMS_ERROR_CODE = "error_code"
            private set
        var SMS_LOCKED = "locked"
            private set
        var SMS_PERSON = "person"
            private set
        var SMS_PROTOCOL = "protocol"
            private set
        var SMS_READ = "read"
            private set
        var SMS_REPLY_PATH_PRESENT = "reply_path_present"
            private set
        var SMS_SEEN = "seen"
            private set
        var SMS_SERVICE_CENTER = "service_center"
            private set
        var SMS_STATUS = "status"
            private set
        var SMS_SUBJECT = "subject"
            private set
        var SMS_SUBSCRIPTION_ID = "sub_id"
            private set
        var SMS_THREAD_ID = "thread_id"
            private set
        var SMS_TYPE = "type"
            private set
    }
}
