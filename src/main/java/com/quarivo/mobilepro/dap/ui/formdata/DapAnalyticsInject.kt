/*
 * Wraps a Koin lookup of DapAnalytics in a no-argument function object, so a caller can hold it
 * and fetch the instance later.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.DapAnalytics
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Construction only stores the component, qualifier and parameters; the lookup happens when invoke
 * is called.
 */
class DapAnalyticsInject(
  private val thisInject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : () -> Any? {
  private val qualifier: Qualifier?
  private  val parameters: (() -> ParametersHolder)?

  override fun invoke(): Any? = resolve(thisInject, qualifier, parameters)

  init {
    this.qualifier = qualifier
    this.parameters = parameters
  }

  /**
   * Always resolves from the root scope, whatever scope the component itself may have, and Koin
   * fails if no matching definition exists.
   */
  private companion object {
    // Looks the instance up through the Koin container on every call.
    fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
        thisObject.getKoin().scopeRegistry.rootScope.get(DapAnalytics::class, qualifier, parameters)
  }
}
