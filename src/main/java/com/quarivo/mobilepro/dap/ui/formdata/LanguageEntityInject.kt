/*
 * Wraps a Koin lookup of LanguageEntity as a no-argument callable that performs the lookup on each
 * call.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.data.common.LanguageEntity
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Construction stores the arguments only, so a missing definition is not noticed until invoke.
 */
class LanguageEntityInject(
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
     * Searches just the root scope and forwards the stored qualifier and parameters unchanged.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(LanguageEntity::class, qualifier, parameters)
    }
}
