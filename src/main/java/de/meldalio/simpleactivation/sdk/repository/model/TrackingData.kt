package de.meldalio.simpleactivation.sdk.repository.model

/**
 * Keys sent to tracking, grouped as user actions (Event) and screens (View), shaped
 * "simple-activation.<screen>.<action>".
 */
class TrackingData {
    // Event
    interface Event {
        /**
         * The companion inside the interface gives static-style access such as
         * TrackingData.Event.CHOOSE_SEND. Editing a string changes the key that is reported.
         */
        companion object {
            val CHOOSE_SEND = "simple-activation.choose.deviceMode.send" // Auswahl eines Gerätemodus
            val CHOOSE_RECEIVE = "simple-activation.choose.deviceMode.receive" // Auswahl eines Gerätemodus
            val START_TRANSFER = "simple-activation.dataSelection.startTransfer" // Start der Übertragung
            val CLOSE_APP_SEND = "simple-activation.transferFinish.send.close" // "App schließen" auf Sendegerät
            val CLOSE_APP_RECEIVE = "simple-activation.transferFinish.receive.close" // "App schließen" auf Empfangsgerät
            val CANCEL_TRANSFER_SEND = "simple-activation.transferData.send.cancel" // Abbruch der Übertragung
            val CANCEL_TRANSFER_RECEIVE = "simple-activation.transferData.send.cancel" // Abbruch der Übertragung
            val CANCEL_SELECTION = "simple-activation.dataSelection.cancel" // Abbruch der Datenauswahl
        }
    }

    // Views
    interface View {
        /**
         * Screen keys, read the same way as TrackingData.View.SEND_FINISH.
         */
        companion object {
            val TRANSFER_OVERVIEW = "simple-activation.transferOverview" // Datenauswahl
            val SEND_FINISH = "simple-activation.transferFinish.send" // Abschlussseite auf Sendegerät
            val RECEIVE_FINISH = "simple-activation.transferFinish.receive" // Abschlussseite auf Empfangsgerät
        }
    }
}
