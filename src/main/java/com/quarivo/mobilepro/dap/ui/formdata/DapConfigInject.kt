/*
 * Packages a deferred Koin lookup of DapConfig as a function object that returns Any?, so callers
 * must cast the result.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.DapConfig
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Null qualifier and null parameters are both allowed and are handed to Koin unchanged.
 */
class DapConfigInject(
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
     * The parameters lambda is passed on as is, so it is evaluated within each lookup rather than
     * once at construction.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(DapConfig::class, qualifier, parameters)
    }
}
