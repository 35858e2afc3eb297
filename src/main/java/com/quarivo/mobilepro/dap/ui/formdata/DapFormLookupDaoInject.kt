/*
 * Defers fetching DapFormLookupDao from the Koin root scope until the stored function object is
 * invoked.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import dao.DapFormLookupDao
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Only stores its arguments; the component is kept so its Koin instance can be reached on each
 * call.
 */
class DapFormLookupDaoInject(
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
     * A null qualifier selects the unqualified definition, and the parameters lambda, if any, goes
     * to Koin unchanged.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(DapFormLookupDao::class, qualifier, parameters)
    }
}
