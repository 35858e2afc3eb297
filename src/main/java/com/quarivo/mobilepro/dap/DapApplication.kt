/*
 * Builds the app's dependency graph when the process starts. onCreate installs a debug log tree if
 * none exists, then replaces any running Koin context with one built from dapModule. Most services
 * are singletons that share one DapDatabase and take their other dependencies from the same module
 * through get(). The session user, location and language are factories, decoded from preferences
 * on every injection.
 */
package com.quarivo.mobilepro.dap

import android.app.Application
import com.google.gson.Gson
import com.quarivo.mobilepro.dap.store.DapDatabase
import com.quarivo.mobilepro.dap.store.DapRepository
import com.quarivo.mobilepro.dap.store.dapGson
import com.quarivo.mobilepro.data.base.BaseEntity
import com.quarivo.mobilepro.data.common.LanguageEntity
import com.quarivo.mobilepro.data.common.LocationEntity
import com.quarivo.mobilepro.data.common.UserEntity
import config.DapFormConfigDao
import core.AppSettings
import dao.DapBinaryOutboxDao
import dao.DapFormContentDao
import dao.DapFormCustomLookupDao
import dao.DapFormDataDao
import dao.DapFormLookupDao
import dao.DapFormTableDao
import dao.DapLookUpMetadataDao
import dao.DapOutboxDao
import dao.DapTableDao
import java.text.SimpleDateFormat
import managers.FieldMappingRepository
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import permissions.PermissionChecker
import preferences.AppPreferences
import repository.CalendarRepository
import search.CalendarSearchRepository
import session.LocationSession
import timber.log.Timber

/**
 * The app: starts Koin with the module's services. The signed-in user, the location and the
 * language are the session's, kept as JSON in the preferences ("CurrentUser", "CurrentLocation",
 * "Language"); the upload server's address is the "UploadServerUrl" preference.
 */
class DapApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The tree-count check keeps a second onCreate from planting another tree, which would log
        // every line twice.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // startKoin fails while a global Koin context is already running, so any earlier one is
        // stopped first.
        stopKoin()
        startKoin { modules(dapModule(this@DapApplication)) }
    }

    private fun dapModule(application: Application) = module {
        single<Application> { application }
        single { DapDatabase(application) }
        single<Gson> { dapGson }
        single { AppPreferences(application) }
        single { AppSettings(application) }
        // A factory re-reads the preference on each injection, so a user signed in after startup
        // is seen. A missing preference gives an empty UserEntity() rather than null.
        factory { sessionValue("CurrentUser", UserEntity::class.java) ?: UserEntity() }
        factory { sessionValue("CurrentLocation", LocationEntity::class.java) ?: LocationEntity() }
        factory { sessionValue("Language", LanguageEntity::class.java) ?: LanguageEntity() }
        // Asks BaseEntity for a formatter on each injection rather than keeping one shared
        // SimpleDateFormat.
        factory<SimpleDateFormat> { BaseEntity.getDateFormatWithTimeWithUTC() }
        single { DapFormDataDao(get()) }
        single { DapFormContentDao(get()) }
        single { DapFormLookupDao(get()) }
        single { DapFormCustomLookupDao(get()) }
        single { DapLookUpMetadataDao(get()) }
        single { DapOutboxDao(get()) }
        single { DapBinaryOutboxDao(get()) }
        single { DapTableDao(get()) }
        single { DapFormTableDao(get()) }
        single { DapFormConfigDao(get()) }
        single { DapRepository(get()) }
        single { Labels(get()) }
        single { Logger(get()) }
        single { FileRepository(application) }
        single { GpsProvider(application) }
        single { ScriptHandler(get()) }
        // As a single, the address is read once, on first resolution, and later preference changes
        // are not seen. A missing preference gives an empty address.
        single { DapConfig(get<AppPreferences>().getString("UploadServerUrl") ?: "") }
        single { DapAnalytics() }
        single { DapLocator() }
        single { DapOutboxDataUploader(get(), get()) }
        // Koin resolves each get() by the constructor parameter's type: config, binary outbox DAO,
        // then FileRepository.
        single { DapBinaryOutboxDataUploader(get(), get(), get()) }
        single { PermissionChecker() }
        single { CalendarSearchRepository(get()) }
        single { CalendarRepository(get()) }
        single { FieldMappingRepository(get()) }
        single { LocationSession() }
    }

    /**
     * Reads through AppPreferences.getInstance() rather than the Koin single and decodes with
     * dapGson. An absent key gives null.
     */
    private fun <T> sessionValue(key: String, type: Class<T>): T? =
        AppPreferences.getInstance().getString(key)?.let { dapGson.fromJson(it, type) }
}
