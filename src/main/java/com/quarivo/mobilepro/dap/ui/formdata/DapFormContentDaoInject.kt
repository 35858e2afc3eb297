/*
 * Holds what is needed to fetch DapFormContentDao from Koin later and performs the fetch each time
 * the object is invoked.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import dao.DapFormContentDao
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Nothing is resolved when this is constructed, so a missing definition only shows up at the first
 * invoke.
 */
class DapFormContentDaoInject(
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
     * Looks only in the root scope and passes the stored qualifier and parameters through
     * untouched.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(DapFormContentDao::class, qualifier, parameters)
    }

}
