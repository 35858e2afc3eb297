/*
 * Holds a pending Koin lookup for DapLocator and carries it out whenever the object is called as a
 * function.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.DapLocator
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Constructing this never touches Koin, so it can be created before the definitions are loaded.
 */
class DapLocatorInject(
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
     * Uses the root scope and hands the stored qualifier and parameters lambda to Koin as they
     * are.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(DapLocator::class, qualifier, parameters)
    }
}
