/*
 * Turns a Koin lookup of DapFormCustomLookupDao into a callable that performs the lookup on
 * demand.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import dao.DapFormCustomLookupDao
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * The result is typed Any?, so whoever calls invoke has to cast it to DapFormCustomLookupDao.
 */
class DapFormCustomLookupDaoInject(
    private val thisInject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?
) : () -> Any? {
    private val qualifier: Qualifier?
    private val parameters: (() -> ParametersHolder)?
    override fun invoke() = resolve(thisInject, qualifier, parameters)

    init {
        this.qualifier = qualifier
        this.parameters = parameters
    }

    /**
     * Resolution goes through the root scope, and Koin fails there if no definition matches the
     * class and qualifier.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(DapFormCustomLookupDao::class, qualifier, parameters)
    }
}
