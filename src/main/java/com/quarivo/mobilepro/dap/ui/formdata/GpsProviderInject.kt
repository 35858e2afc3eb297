/*
 * Defers retrieving GpsProvider from Koin until invoke, returning it as an untyped value that
 * callers cast.
 */
package com.quarivo.mobilepro.dap.ui.formdata

import com.quarivo.mobilepro.dap.GpsProvider
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Only records its arguments; no Koin access happens until the object is invoked.
 */
class GpsProviderInject(
  private val thisInject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?) : () -> Any? {
  private val qualifier: Qualifier?
  private  val parameters: (() -> ParametersHolder)?

  override fun invoke(): Any? = resolve(thisInject, qualifier, parameters)

  init {
    this.qualifier = qualifier
    this.parameters = parameters
  }

  /**
   * The parameters lambda goes to Koin unevaluated, and only the root scope is searched.
   */
  private companion object {
    // Looks the instance up through the Koin container on every call.
    fun resolve(thisObject: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): Any? =
        thisObject.getKoin().scopeRegistry.rootScope.get(GpsProvider::class, qualifier, parameters)
  }
}
