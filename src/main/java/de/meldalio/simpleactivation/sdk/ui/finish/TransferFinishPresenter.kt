/*
 * Drives the finish screen after content was received or restored. attachView picks the texts by
 * operation mode and reads the stored InfoData. start subscribes to the event bus and pushes that
 * data to the overview, and stop drops the subscription. openOverview may first open an SMS
 * settings screen, whose result returns through handleActivityResult. After that it either offers
 * to install the apps not yet restored or navigates on, and an EventAppInstalled on the bus
 * reloads the data.
 */
package de.meldalio.simpleactivation.sdk.ui.finish

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import de.meldalio.simpleactivation.sdk.R
import de.meldalio.simpleactivation.sdk.business.BusEvent
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus
import de.meldalio.simpleactivation.sdk.business.account.Tracker
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.FileUtils
import de.meldalio.simpleactivation.sdk.network.StatusCallback
import de.meldalio.simpleactivation.sdk.repository.DefaultSmsAppHelper
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.model.Category
import de.meldalio.simpleactivation.sdk.repository.model.CategoryInfo
import de.meldalio.simpleactivation.sdk.repository.model.EventAppInstalled
import de.meldalio.simpleactivation.sdk.repository.model.InfoData
import de.meldalio.simpleactivation.sdk.repository.model.OperationMode
import de.meldalio.simpleactivation.sdk.repository.model.OverviewItem
import de.meldalio.simpleactivation.sdk.repository.model.TrackingData
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Implementation of the {@link ReceiveFinishContract.FinishPresenter} interface.
 */
class TransferFinishPresenter constructor(private val context: Context,
													private val storageManager: FileRepository, private val preferences: AppSettings,
													val launcher: StatusCallback, private val rxBus: EventBus, private val smsRepository: WriteSettingsHandler,
													val deviceManager: TaskStatus, private val tracker: Tracker) : ReceiveFinishContract.FinishPresenter {

	companion object {

		/**
		 * Upper bound on preview items per category. With 6 selections both builders below return
		 * 4 entries, and with 2 selections they return 2.
		 */
		private var maxItems = 4
	}

	lateinit var view: ReceiveFinishContract.FinishView
	lateinit var transferInfoData: InfoData
	/**
	 * Set by start and released by stop. A second start without a stop would replace this field
	 * while the earlier subscription stays active.
	 */
	private var subscription: Subscription? = null

	/**
	 * Does nothing when catInfo is null. Finishing the dialog launches the pending apps without
	 * navigating on, and only cancelling calls navigateNext.
	 */
	private fun showCategory(contactCatInfo: CategoryInfo?) {
		contactCatInfo?.let { catInfo ->

			this.view.showInstallDialog(contactCatInfo, object : FinishCallbacks {

				override fun onFinished() {

					val deviceManager = this@TransferFinishPresenter.deviceManager

					val deviceProgress = deviceManager.getProgress()

					//Restore only apps which were not restored
					val apkItems = catInfo.itemsInfoSelection.filter { !it.isRestored }

					// With device progress 2, items of group type -1, 1 and 2 are passed to the
					// launcher by path, and type 3 is skipped.
					apkItems.forEach {
						// A group type of -1 means the item is not bound to a device progress level
						val curItemGroupType = it.itemInfo.item.groupType
						if (curItemGroupType == -1 ||
							curItemGroupType <= deviceProgress) {
							launcher.onStopWithMessage(it.itemInfo.item.path)
						}
					}
				}

				override fun onCancelled() {
					view.navigateNext()
				}
			})
		}
	}

	/**
	 * InfoData is read fresh from AppSettings each time, so a refresh after a bus event shows the
	 * latest stored restore flags.
	 */
	private fun loadTransferInfo() {

		transferInfoData = preferences.infoData
		view.showOverview(transferInfoData)
	}

	/**
	 * Needs transferInfoData, set by attachView or start. The dialog appears only for an apps
	 * category that has items and is not marked restored. A missing or empty category goes
	 * straight on.
	 */
	private fun showAppsOrFinish() {

		val apkInfo = transferInfoData.getCategory(Category.APPS)

		if (apkInfo != null && apkInfo.itemsCount > 0 && !apkInfo.isCategoryRestored()) {
			showCategory(apkInfo)
		} else {
			view.navigateNext()
		}
	}

	override fun getImageItems(catInfo: CategoryInfo): List<OverviewItem> {

		val resultList = ArrayList<OverviewItem>()
		// Takes the first min(size, maxItems) selections in list order. Each file is found by
		// splitting the item's path into a name and a path relative to the storage root.
		val min = if (catInfo.itemsInfoSelection.size > maxItems) maxItems else catInfo.itemsInfoSelection.size

		for (i in 0 until min) {

			val contentUri = Uri.fromFile(storageManager.getFileInDirectory(
					FileUtils.getFileNameFromPath(catInfo.itemsInfoSelection[i].itemInfo.item.path),
					FileUtils.getRelativePath(catInfo.itemsInfoSelection[i].itemInfo.item.path, storageManager.getRootDirectory(), true)))

			resultList.add(OverviewItem(Category.IMAGES, contentUri, displayText = catInfo.itemsInfoSelection[i].itemInfo.item.text))
		}

		return resultList
	}

	override fun getContactItems(contactCatInfo: CategoryInfo): List<OverviewItem> {

		val resultList = ArrayList<OverviewItem>()
		val min = if (contactCatInfo.itemsInfoSelection.size > maxItems) maxItems else contactCatInfo.itemsInfoSelection.size

		for (i in 0 until min) {

			val contentUri = Uri.fromFile(storageManager.getDirectoryFor(contactCatInfo.itemsInfoSelection[i].itemInfo.item.id.toLong()))

			resultList.add(OverviewItem(Category.CONTACTS, contentUri, displayText = contactCatInfo.itemsInfoSelection[i].itemInfo.item.text))
		}

		// Selections with the same id map to the same directory URI and collapse into one entry.
		// For example, 4 selections with two sharing an id give 3 items.
		var filteredList = resultList.distinctBy {
			it.uri
		}

		return filteredList
	}

    override fun start() {

        super.start()

        subscribeToBus()
        loadTransferInfo()
    }

	override fun stop() {

		super.stop()

		unsubscribe()
	}

    /**
     * resultCode is not checked, so returning from the settings screen continues to the apps step
     * however it was left.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int) {

        if (requestCode == DefaultSmsAppHelper.resultCode) {

            showAppsOrFinish()
        }
    }

    override fun openOverview(fragment: Fragment) {

	    val smsCat = preferences.infoData.getCategory(Category.SMS)
        // The settings screen opens only when the SMS category has items and both
        // WriteSettingsHandler checks pass. Otherwise the flow skips to the apps step.
        if(smsCat != null && smsCat.itemsCount > 0 && smsRepository.checkPermission(context, context.packageName) && smsRepository.isPermissionRequired()) {

            smsRepository.startSettingsActivity(fragment, DefaultSmsAppHelper.resultCode, preferences.userId)
        } else {
	        showAppsOrFinish()
        }
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
    }

    override fun create(bundle: Bundle?) {
        super.create(bundle)
        // Tracked once per presenter, not on every start.
        tracker.trackEvent(TrackingData.View.RECEIVE_FINISH, true)
    }

    override fun attachView(view: ReceiveFinishContract.FinishView) {

        this.view = view

        // NONE only logs and any other mode does nothing, so no message or texts are shown for
        // those modes.
        when (OperationMode.getOperationMode(preferences)) {
            OperationMode.TRANSFER -> {
                this.view.showMessage(R.string.content_transferred_text)
                this.view.showReceiveTexts()
            }
            OperationMode.BACKUP -> {
                this.view.showMessage(R.string.content_restored_text)
                this.view.showRestoreTexts()
            }
            OperationMode.NONE -> {
                Timber.d("Invalid operation mode. None!")
            }
            else -> {
            }
        }

        // Setting the data here lets openOverview's follow-up steps run before start has loaded
        // it.
        this.transferInfoData = preferences.infoData
    }

    override fun resume() {
        super.resume()
    }

    override fun pause() {
        super.pause()
    }

    override fun destroy() {
        super.destroy()
    }

    /**
     * Retrieve event from the rxBus
     *
     * @param event The event
     */
    fun onBusEvent(event: BusEvent) {
        if (event is EventAppInstalled) {

            //Refresh apk-s status
            loadTransferInfo()
        }
    }

    /**
     * Events are delivered on the main thread, so onBusEvent can touch the view. An error is
     * logged and, under RxJava's rules, ends the subscription until the next start.
     */
    fun subscribeToBus() {
        subscription = rxBus.events
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe({
                    event -> onBusEvent(event)
                }, {
                    Timber.w(it, "RxBus error!")
                })
    }

    fun unsubscribe() {
        subscription?.unsubscribe()
    }
}
