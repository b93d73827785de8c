package de.meldalio.simpleactivation.sdk.repository.model

/**
 * This constants defines the strings which are used in the query of a contact transfer.
 * The contact transmit takes place over the data tables defined in ContactsContract.
 */
class ContactsContractColumns{
    /**
     * Each value is a column name in the platform ContactsContract tables, so it must match the
     * provider's spelling exactly. The dataN names are the shared generic columns of the Data
     * table. What such a column holds depends on the row's MIME type, so a query must also filter
     * by that type.
     */
    companion object{
        val ACCOUNT_ID = "contact_id"
        val ACCOUNT_NAME = "account_name"
        val ACCOUNT_TYPE = "account_type"

        /**
         * Constants for group
         */
        val GROUP_ID = "_id"
        /**
         * These group columns come from the Groups table, whose row key is the _id column named
         * above.
         */
        val GROUP_TITLE = "title"
        val GROUP_NOTES = "notes"
        val GROUP_VISIBILITY = "group_visible"
        val GROUP_SYNC = "should_sync"

        /**
         * Constants for Contacts Address
         */
        val ADDRESS_FORMATTED_ADDRESS_INDEX = "data1"
        /**
         * Type holds an integer constant, and label is only meaningful when that type is the
         * custom one. The same pattern applies to the kinds below.
         */
        val ADDRESS_TYPE_INDEX = "data2"
        val ADDRESS_LABEL_INDEX = "data3"
        val ADDRESS_STREET_INDEX = "data4"
        val ADDRESS_PO_BOX_INDEX = "data5"
        val ADDRESS_NEIGHBORHOOD_INDEX = "data6"
        val ADDRESS_CITY_INDEX = "data7"
        val ADDRESS_REGION_INDEX = "data8"
        val ADDRESS_POSTCODE_INDEX = "data9"
        val ADDRESS_COUNTRY_INDEX = "data10"

        /**
         * Constants for Contacts Email
         */
        val EMAIL_ADDRESS_INDEX = "data1"
        val EMAIL_TYPE_INDEX = "data2"
        val EMAIL_LABEL_INDEX = "data3"

        /**
         * Constants for contacts event
         */
        val EVENT_START_DATE_INDEX = "data1"
        val EVENT_TYPE_INDEX = "data2"
        val EVENT_LABEL_INDEX = "data3"

        /**
         * Constants for contacts im
         */
        val IM_DATA_INDEX = "data1"
        val IM_TYPE_INDEX = "data2"
        val IM_LABEL_INDEX = "data3"
        /**
         * data4 is skipped here. The protocol lives in data5, and data6 holds a protocol name only
         * when the protocol is custom.
         */
        val IM_PROTOCOL_INDEX = "data5"
        val IM_CUSTOM_PROTOCOL_INDEX = "data6"

        /**
         * Constants for contacts name
         */
        val NAME_DISPLAY_INDEX = "data1"
        val NAME_GIVEN_INDEX = "data2"
        val NAME_FAMILY_INDEX = "data3"
        val NAME_PREFIX_INDEX = "data4"
        val NAME_MIDDLE_INDEX = "data5"
        val NAME_SUFFIX_INDEX = "data6"
        val NAME_PHONETIC_GIVEN_INDEX = "data7"
        val NAME_PHONETIC_MIDDLE_INDEX = "data8"
        val NAME_PHONETIC_FAMILY_INDEX = "data9"

        /**
         * Constants for contacts nickname
         */
        val NICKNAME_NAME_INDEX = "data1"
        val NICKNAME_TYPE_INDEX = "data2"
        val NICKNAME_LABEL_INDEX = "data3"

        /**
         * Constants for contacts note
         */
        val NOTE_INDEX = "data1"

        /**
         * Constants for contacts organization
         */
        val ORGANIZATION_COMPANY_INDEX = "data1"
        val ORGANIZATION_TYPE_INDEX = "data2"
        val ORGANIZATION_LABEL_INDEX = "data3"
        val ORGANIZATION_TITLE_INDEX = "data4"
        val ORGANIZATION_DEPARTMENT_INDEX = "data5"
        val ORGANIZATION_JOB_DESCRIPTION_INDEX = "data6"
        val ORGANIZATION_SYMBOL_INDEX = "data7"
        val ORGANIZATION_PHONETIC_NAME_INDEX = "data8"
        val ORGANIZATION_OFFICE_LOCATION_INDEX = "data9"
        val ORGANIZATION_PHONETIC_NAME_STYLE_INDEX = "data10"

        /**
         * Constants for contacts phone number
         */
        val PHONE_NUMBER_INDEX = "data1"
        val PHONE_TYPE_INDEX = "data2"
        val PHONE_LABEL_INDEX = "data3"

        /**
         * Constants for contacts website
         */
        val WEBSITE_URL_INDEX = "data1"
        val WEBSITE_TYPE_INDEX = "data2"
        val WEBSITE_LABEL_INDEX = "data3"

        /**
         * Constants for contacts photo
         */
        val PHOTO_INDEX = "data15"

        /**
         * Constants for contact group membership
         */
        val GROUP_MEMBER_CONTACT_ID = "contact_id"
        /**
         * In membership rows data1 holds the group's row id, the same value as GROUP_ID in the
         * Groups table. contact_id links the row to its contact.
         */
        val GROUP_MEMBER_ROW_ID = "data1"
    }
}
