/*
 * Checks that each resolver of the formdata package answers what the app's Koin graph holds. For
 * the DAOs, repositories and services it must be the same instance, and for the session entities
 * and the date format an equal value. Each resolver is built with the component and two nulls,
 * then invoked to get its value.
 */
package com.quarivo.mobilepro.dap

import com.quarivo.mobilepro.dap.store.DapRepository
import com.quarivo.mobilepro.dap.ui.formdata.DapAnalyticsInject
import com.quarivo.mobilepro.dap.ui.formdata.DapConfigInject
import com.quarivo.mobilepro.dap.ui.formdata.DapFormContentDaoInject
import com.quarivo.mobilepro.dap.ui.formdata.DapFormCustomLookupDaoInject
import com.quarivo.mobilepro.dap.ui.formdata.DapFormLookupDaoInject
import com.quarivo.mobilepro.dap.ui.formdata.DapFormTableDaoInject
import com.quarivo.mobilepro.dap.ui.formdata.DapLocatorInject
import com.quarivo.mobilepro.dap.ui.formdata.DapOutboxDaoInject
import com.quarivo.mobilepro.dap.ui.formdata.DapRepositoryInject
import com.quarivo.mobilepro.dap.ui.formdata.DapTableDaoInject
import com.quarivo.mobilepro.dap.ui.formdata.FileRepositoryInject
import com.quarivo.mobilepro.dap.ui.formdata.GpsProviderInject
import com.quarivo.mobilepro.dap.ui.formdata.LabelsInject
import com.quarivo.mobilepro.dap.ui.formdata.LanguageEntityInject
import com.quarivo.mobilepro.dap.ui.formdata.LocationEntityInject
import com.quarivo.mobilepro.dap.ui.formdata.SimpleDateFormatInject
import com.quarivo.mobilepro.dap.ui.formdata.DapFormDataDaoInject
import com.quarivo.mobilepro.dap.ui.formdata.DapFormConfigDaoInject
import com.quarivo.mobilepro.dap.ui.formdata.UserEntityInject
import com.quarivo.mobilepro.data.common.LanguageEntity
import com.quarivo.mobilepro.data.common.LocationEntity
import com.quarivo.mobilepro.data.common.UserEntity
import config.DapFormConfigDao
import dao.DapFormContentDao
import dao.DapFormCustomLookupDao
import dao.DapFormDataDao
import dao.DapFormLookupDao
import dao.DapFormTableDao
import dao.DapOutboxDao
import dao.DapTableDao
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResolversTest {

    /**
     * An empty KoinComponent gives get() access to the global Koin that the app started, which is
     * the graph the resolvers read.
     */
    private val component = object : KoinComponent {}

    @Test
    fun eachResolverAnswersWhatTheAppRegistered() {
        with(component) {
            // assertSame demands identity, so this passes only while DapAnalytics is registered as
            // one shared instance; a registration that makes a new object on each request would
            // fail here.
            assertSame(get<DapAnalytics>(), DapAnalyticsInject(this, null, null)())
            assertSame(get<DapConfig>(), DapConfigInject(this, null, null)())
            assertSame(get<DapFormContentDao>(), DapFormContentDaoInject(this, null, null)())
            assertSame(get<DapFormCustomLookupDao>(), DapFormCustomLookupDaoInject(this, null, null)())
            // The assertions stop the test at the first mismatch, so a failure names only the
            // first resolver whose answer differs.
            assertSame(get<DapFormLookupDao>(), DapFormLookupDaoInject(this, null, null)())
            assertSame(get<DapFormTableDao>(), DapFormTableDaoInject(this, null, null)())
            assertSame(get<DapLocator>(), DapLocatorInject(this, null, null)())
            assertSame(get<DapOutboxDao>(), DapOutboxDaoInject(this, null, null)())
            assertSame(get<DapRepository>(), DapRepositoryInject(this, null, null)())
            assertSame(get<DapTableDao>(), DapTableDaoInject(this, null, null)())
            assertSame(get<FileRepository>(), FileRepositoryInject(this, null, null)())
            assertSame(get<GpsProvider>(), GpsProviderInject(this, null, null)())
            assertSame(get<Labels>(), LabelsInject(this, null, null)())
            assertSame(get<DapFormDataDao>(), DapFormDataDaoInject(this, null, null)())
            assertSame(get<DapFormConfigDao>(), DapFormConfigDaoInject(this, null, null)())
            // the session's values and the date format are made anew for each caller
            assertEquals(get<UserEntity>(), UserEntityInject(this, null, null)())
            // Equality here rests on LocationEntity's own equals; if that type compared by
            // identity, two freshly made values would not be equal.
            assertEquals(get<LocationEntity>(), LocationEntityInject(this, null, null)())
            assertEquals(get<LanguageEntity>(), LanguageEntityInject(this, null, null)())
            // SimpleDateFormat's equals compares the pattern and the format symbols, so two
            // freshly made formats with the same pattern are equal.
            assertEquals(get<SimpleDateFormat>(), SimpleDateFormatInject(this, null, null)())
        }
    }
}
