/*
 * Wires the app's Android system services, settings storage and service implementations into the
 * Dagger graph, binding each interface to one concrete class. Providers that take a Context
 * receive the one from getAppContext, so the long-lived objects built here hold the application
 * context rather than an Activity. System managers such as WifiManager, NotificationManager and
 * LocationManager are provided on their own and then passed into the classes that wrap them;
 * Dagger resolves that order from the parameters, not from the order of the methods. Most bindings
 * are @Singleton and live as long as the component, while ContentPicker and Pausable are unscoped.
 */
package de.meldalio.simpleactivation.sdk.di

import android.accounts.AccountManager
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dagger.Module
import dagger.Provides
import de.meldalio.simpleactivation.sdk.business.BackupListener
import de.meldalio.simpleactivation.sdk.business.EventBus
import de.meldalio.simpleactivation.sdk.business.GpsLocationChecker
import de.meldalio.simpleactivation.sdk.business.ProtocolListener
import de.meldalio.simpleactivation.sdk.business.WifiController
import de.meldalio.simpleactivation.sdk.business.WifiDirectController
import de.meldalio.simpleactivation.sdk.business.account.BitmapStore
import de.meldalio.simpleactivation.sdk.business.account.DeviceInfo
import de.meldalio.simpleactivation.sdk.business.account.MediaPlayerManager
import de.meldalio.simpleactivation.sdk.business.account.NotificationPresenter
import de.meldalio.simpleactivation.sdk.business.account.NotificationProvider
import de.meldalio.simpleactivation.sdk.business.account.Pausable
import de.meldalio.simpleactivation.sdk.business.account.ServiceLifecycle
import de.meldalio.simpleactivation.sdk.business.account.TaskStatus
import de.meldalio.simpleactivation.sdk.business.account.UsbConnectionMonitor
import de.meldalio.simpleactivation.sdk.business.account.WallpaperController
import de.meldalio.simpleactivation.sdk.network.ContentPicker
import de.meldalio.simpleactivation.sdk.network.ContentPickerImpl
import de.meldalio.simpleactivation.sdk.network.EncryptionToggle
import de.meldalio.simpleactivation.sdk.network.EncryptionToggleImpl
import de.meldalio.simpleactivation.sdk.network.FileCleaner
import de.meldalio.simpleactivation.sdk.network.FileCleanerImpl
import de.meldalio.simpleactivation.sdk.network.FileRepository
import de.meldalio.simpleactivation.sdk.network.IntentLauncherImpl
import de.meldalio.simpleactivation.sdk.core.network.StatusCallback
import de.meldalio.simpleactivation.sdk.network.StorageManagerImpl
import de.meldalio.simpleactivation.sdk.repository.AccountAssigner
import de.meldalio.simpleactivation.sdk.repository.AccountRepository
import de.meldalio.simpleactivation.sdk.repository.DefaultSmsAppHelper
import de.meldalio.simpleactivation.sdk.repository.PackageChangedRegistrar
import de.meldalio.simpleactivation.sdk.repository.SelectionListener
import de.meldalio.simpleactivation.sdk.repository.WriteSettingsHandler
import de.meldalio.simpleactivation.sdk.repository.calllog.MediaScanner
import de.meldalio.simpleactivation.sdk.repository.calllog.UriCallback
import de.meldalio.simpleactivation.sdk.repository.local.AppSettings
import de.meldalio.simpleactivation.sdk.repository.local.SharedPreferencesStorage
import javax.inject.Singleton

/**
 * Dagger module for providing application-wide dependencies.
 */
@Module
class AppModule(private val context: Context) {

    /**
     * Exposes the application context instead of the constructor's context, which may be
     * shorter-lived. The constructor's context is read only here, because the other methods'
     * context parameters shadow the field.
     */
    @Provides
    fun getAppContext(): Context = context.applicationContext

    @Singleton
    @Provides
    fun providePackageManager(context: Context): PackageManager {
        return context.packageManager
    }

    /**
     * Built on the singleton AppSettings, so it reads and writes the same preferences file as
     * every other settings consumer.
     */
    @Singleton
    @Provides
    fun providePreferenceStore(preferences: AppSettings): EncryptionToggle {
        return EncryptionToggleImpl(preferences)
    }


    /**
     * The FileRepository and UriCallback come from the singleton providers further down, so this
     * cleaner shares them with their other consumers.
     */
    @Singleton
    @Provides
    fun provideStorageScanner(
        storageManager: FileRepository,
        mediaScanner: UriCallback,
        progressNotifier: BackupListener
    ): FileCleaner {
        return FileCleanerImpl(storageManager, mediaScanner, progressNotifier)
    }


    /**
     * Despite the method name, this binds ServiceLifecycle to a UsbConnectionMonitor, which
     * receives the shared EventBus.
     */
    @Singleton
    @Provides
    fun provideEventBus(
        context: Context,
        rxBus: EventBus
    ): ServiceLifecycle = UsbConnectionMonitor(context, rxBus)

    @Singleton
    @Provides
    fun providePackageInfoProvider(packageManager: PackageManager): TaskStatus =
        DeviceInfo(packageManager)

    @Singleton
    @Provides
    fun provideWallpaperProvider(wallpaperManager: WallpaperManager): BitmapStore =
        WallpaperController(wallpaperManager)

    /**
     * The presenter shares the AppSettings instance with the rest of the graph and gets the
     * NotificationManager from provideNotificationManager.
     */
    @Singleton
    @Provides
    fun provideNotificationHelper(
        context: Context,
        preferences: AppSettings,
        notificationManager: NotificationManager
    ): NotificationProvider {
        val notificationHelper =
            NotificationPresenter(context, preferences, notificationManager)
        // Notification channels exist only from API 26 (Android O), so older releases skip the
        // call. Because the provider is a singleton, the channel is set up once per component,
        // before any consumer receives the presenter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationHelper.createNotificationChannel()
        }
        return notificationHelper
    }

    @Singleton
    @Provides
    fun provideWifiDirectConnector(
        context: Context,
        wifiManager: WifiManager,
        wifiP2pManager: WifiP2pManager
    ): WifiController =
        WifiDirectController(context, wifiManager, wifiP2pManager)

    @Singleton
    @Provides
    fun provideLocationSource(locationManager: LocationManager): ProtocolListener =
        GpsLocationChecker(locationManager)

    @Singleton
    @Provides
    fun provideAccountRepository(accountManager: AccountManager): AccountAssigner =
        AccountRepository(accountManager)

    /**
     * Binds WriteSettingsHandler to DefaultSmsAppHelper, giving it the application context and the
     * shared AppSettings.
     */
    @Singleton
    @Provides
    fun provideStorageRepository(
        context: Context,
        preferences: AppSettings
    ): WriteSettingsHandler =
        DefaultSmsAppHelper(context, preferences)


    /**
     * getSystemService may return null. Casting null to the non-null WifiManager type throws, so
     * graph creation fails at this point instead of handing out a null manager.
     */
    @Singleton
    @Provides
    fun provideWifiManager(context: Context): WifiManager =
        context.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * On devices without Wi-Fi Direct the service lookup can return null, and the cast then throws
     * while the WifiDirectController is being built.
     */
    @Singleton
    @Provides
    fun provideWifiP2pManager(context: Context): WifiP2pManager =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager


    /**
     * Consumers of this binding, such as TrackerImpl, all get the same manager, so their
     * broadcasts reach each other's receivers.
     */
    @Singleton
    @Provides
    fun provideLocalBroadcastManager(context: Context): LocalBroadcastManager =
        LocalBroadcastManager.getInstance(context)

    /**
     * Unscoped, so each injection point gets its own ContentPickerImpl.
     */
    @Provides
    fun provideSettingsHelper(context: Context): ContentPicker = ContentPickerImpl(context)

    @Singleton
    @Provides
    fun providePlatformInfo(context: Context): StatusCallback =
        IntentLauncherImpl(context)


    @Singleton
    @Provides
    fun provideMediaScanner(context: Context): UriCallback =
        MediaScanner(context)


    /**
     * The file name and MODE_PRIVATE decide which preferences file is read. A different name would
     * open a different, empty file, and previously stored settings would no longer be found.
     */
    @Provides
    @Singleton
    fun providePreferences(context: Context): AppSettings {
        val sharedPreferences =
            context.getSharedPreferences("simple.activation.pref.name", Context.MODE_PRIVATE)
        return SharedPreferencesStorage(sharedPreferences)
    }

    @Singleton
    @Provides
    fun provideStorageManager(context: Context): FileRepository =
        StorageManagerImpl(context)

    @Singleton
    @Provides
    fun providePackageRepository(
        context: Context
    ): SelectionListener = PackageChangedRegistrar(context)

    @Singleton
    @Provides
    fun provideAccountManager(context: Context): AccountManager =
        AccountManager.get(context)

    @Singleton
    @Provides
    fun provideWallpaperManager(context: Context): WallpaperManager =
        WallpaperManager.getInstance(context)

    @Singleton
    @Provides
    fun provideNotificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Singleton
    @Provides
    fun provideAudioManager(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager


    /**
     * Unscoped, so each injection gets a new MediaPlayerManager instead of a shared one.
     */
    @Provides
    fun provideResourceProvider(context: Context): Pausable =
        MediaPlayerManager(context)

    /**
     * The cast throws if getSystemService returns null, just as it does for the other system
     * managers above.
     */
    @Singleton
    @Provides
    fun provideLocationManager(context: Context): LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

}//end of class
