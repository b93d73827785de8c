package de.meldalio.simpleactivation.sdk.ui.receive

/**
 * The receive-info contract under the name the presenter factory uses. Its members are those of
 * [ReceiveContract2].
 */
interface ReceiveInfoContract {

    interface ReceivePresenter : ReceiveContract2.ReceivePresenter
}
