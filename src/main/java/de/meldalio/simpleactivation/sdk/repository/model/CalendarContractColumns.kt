/*
 * Holds the string column keys for four groups of rows (calendars, events, attendees and
 * reminders) as properties of a companion object, so callers read them as
 * CalendarContractColumns.NAME without creating an instance. Each key is a plain val rather than a
 * const val, so none is a compile-time constant and none can be used as an annotation argument.
 * Java code reaches them through getters on the Companion object, not as static fields.
 */
package de.meldalio.simpleactivation.sdk.repository.model

class CalendarContractColumns {
    companion object {
        /**
         * The row key is "_id" here and also in EVENT_ID, ATTENDEE_ID and REMINDER_ID, so a
         * projection or cursor that mixes groups cannot tell these four keys apart by name alone.
         */
        val CALENDAR_ID = "_id"

        val CALENDAR_ACCOUNT_NAME = "account_name"

        val CALENDAR_ACCOUNT_TYPE = "account_type"

        val CALENDAR_NAME = "name"

        val CALENDAR_DISPLAY_NAME = "calendar_displayName"

        val CALENDAR_COLOR = "calendar_color"

        val CALENDAR_ACCESS_LEVEL = "calendar_access_level"

        val CALENDAR_OWNER_ACCOUNT = "ownerAccount"

        val CALENDAR_SYNC_EVENTS = "sync_events"

        val CALENDAR_TIME_ZONE = "calendar_timezone"

        val CALENDAR_ALLOWED_REMINDERS = "allowedReminders"

        val CALENDAR_ALLOWED_AVAILABILITY = "allowedAvailability"

        val CALENDAR_ATTENDEE_TYPES = "allowedAttendeeTypes"

        val EVENT_ID = "_id"

        val EVENT_CALENDAR_ID = "calendar_id"

        val EVENT_ORGANIZER = "organizer"

        val EVENT_TITLE = "title"

        val EVENT_LOCATION = "eventLocation"

        val EVENT_DESCRIPTION = "description"

        val EVENT_COLOR = "eventColor"

        val EVENT_DTSTART = "dtstart"

        val EVENT_DTEND = "dtend"

        val EVENT_TIMEZONE = "eventTimezone"

        val EVENT_END_TIMEZONE = "eventEndTimezone"

        val EVENT_DURATION = "duration"

        val EVENT_ALL_DAY = "allDay"

        val EVENT_RRULE = "rrule"

        val EVENT_RDATE = "rdate"

        val EVENT_EXRULE = "exrule"

        val EVENT_EXDATE = "exdate"

        val EVENT_ORIGINAL_ID = "original_id"

        val EVENT_ORIGINAL_SYNC_ID = "original_sync_id"

        val EVENT_ORIGINAL_INSTANCE_TIME = "originalInstanceTime"

        val EVENT_ORIGINAL_ALL_DAY = "originalAllDay"

        val EVENT_ACCESS_LEVEL = "accessLevel"

        val EVENT_AVAILABILITY = "availability"

        val EVENT_GUESTS_CAN_MODIFY = "guestsCanModify"

        val EVENT_GUESTS_CAN_INVITE_OTHERS = "guestsCanInviteOthers"

        val EVENT_GUESTS_CAN_SEE_GUESTS = "guestsCanSeeGuests"

        val EVENT_CUSTOM_APP_PACKAGE = "customAppPackage"

        val EVENT_CUSTOM_APP_URI = "customAppUri"

        val EVENT_UID_2445 = "uid2445"

        /**
         * ATTENDEE_EVENT_ID and REMINDER_EVENT_ID share the string "event_id", so both groups use
         * the same key name to point at an event row.
         */
        val ATTENDEE_EVENT_ID = "event_id"
        val ATTENDEE_ID = "_id"
        val ATTENDEE_NAME = "attendeeName"

        val ATTENDEE_EMAIL = "attendeeEmail"

        val ATTENDEE_RELATIONSHIP = "attendeeRelationship"

        val ATTENDEE_TYPE = "attendeeType"

        val ATTENDEE_STATUS = "attendeeStatus"

        val REMINDER_ID = "_id"

        val REMINDER_EVENT_ID = "event_id"

        val REMINDER_MINUTES = "minutes"

        val REMINDER_METHOD = "method"
    }
}
