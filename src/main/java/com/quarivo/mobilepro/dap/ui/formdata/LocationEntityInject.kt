/*
 * Fetches LocationEntity from Koin on demand through a callable object that returns Any?.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.data.common.LocationEntity
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Callers must cast the invoke result to LocationEntity, since the function type is untyped.
 */
class LocationEntityInject(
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
     * The root scope is used regardless of the component's own scope, and the parameters lambda is
     * passed through as is.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(LocationEntity::class, qualifier, parameters)
    }
}
