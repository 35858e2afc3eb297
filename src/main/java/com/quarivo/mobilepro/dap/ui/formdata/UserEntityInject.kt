/*
 * Holds a Koin lookup of UserEntity and runs it against the root scope each time the object is
 * called.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.data.common.UserEntity
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Only stores the component, qualifier and parameters; callers cast the Any? result to UserEntity.
 */
class UserEntityInject(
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
     * The parameters lambda goes to Koin unevaluated, and a missing definition makes the lookup
     * fail at call time.
     */
    private companion object {
        // Looks the instance up through the Koin container on every call.
        fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
            thisObject.getKoin().scopeRegistry.rootScope.get(UserEntity::class, qualifier, parameters)
    }
}
