/*
 * Delays the Koin lookup of DapFormTableDao until invoke, returning the instance as an untyped
 * value.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import dao.DapFormTableDao
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Because each invoke asks Koin again, whether callers get one shared instance depends on how the
 * definition is declared.
 */
class DapFormTableDaoInject(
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
     * Resolves against the root scope only and fails if no definition matches the class and
     * qualifier.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(DapFormTableDao::class, qualifier, parameters)
    }
}
