/*
 * Supplies a DapFormConfigDao on each invoke by resolving it from Koin's root scope with the
 * stored qualifier and parameters, so a caller can hold this provider instead of the instance.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import config.DapFormConfigDao
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class DapFormConfigDaoInject(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> DapFormConfigDao? {
    override fun invoke(): DapFormConfigDao? = thisInject.getKoin().scopeRegistry.rootScope.get<DapFormConfigDao>(
        DapFormConfigDao::class,
        qualifier,
        parameters
    )
}
