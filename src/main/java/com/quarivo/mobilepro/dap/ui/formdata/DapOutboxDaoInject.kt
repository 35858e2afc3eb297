/*
 * Fetches DapOutboxDao through Koin on request, packaged as a no-argument function returning Any?.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import dao.DapOutboxDao
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Stores the component, qualifier and parameters; the lookup happens at each invoke, not here.
 */
class DapOutboxDaoInject(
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
     * Only the root scope is searched, and a missing definition makes Koin fail at call time.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(DapOutboxDao::class, qualifier, parameters)
    }
}
