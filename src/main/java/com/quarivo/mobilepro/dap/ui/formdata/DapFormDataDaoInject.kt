/*
 * Supplies a DapFormDataDao on each invoke by resolving it from Koin's root scope with the stored
 * qualifier and parameters, so a caller can hold this provider instead of the instance.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import dao.DapFormDataDao
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class DapFormDataDaoInject(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> DapFormDataDao? {
    override fun invoke(): DapFormDataDao? = thisInject.getKoin().scopeRegistry.rootScope.get<DapFormDataDao>(
        DapFormDataDao::class,
        qualifier,
        parameters
    )
}
