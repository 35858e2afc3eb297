/*
 * Defers obtaining a SimpleDateFormat from the Koin root scope until the object is invoked.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import java.text.SimpleDateFormat
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Each invoke asks Koin again, so whether calls share one formatter depends on how it is declared
 * in Koin.
 */
class SimpleDateFormatInject(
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
     * A null qualifier selects the unqualified definition, and Koin fails if no SimpleDateFormat
     * is registered.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(SimpleDateFormat::class, qualifier, parameters)
    }
}
