// Stand-in for Koin 2.1's names. Koin 2.0.1/2.1.6 as served don't run (their koin-android calls Koin.getLogger(),
// which only koin-core 2.2 has), so the build takes 2.2.3, which moved KoinComponent and its get()/inject() to
// org.koin.core.component; these keep the 2.1 imports of the code compiling unchanged.
package org.koin.core

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

typealias KoinComponent = org.koin.core.component.KoinComponent

inline fun <reified T : Any> org.koin.core.component.KoinComponent.get(
    qualifier: Qualifier? = null, noinline parameters: ParametersDefinition? = null
): T = getKoin().get(qualifier, parameters)

inline fun <reified T : Any> org.koin.core.component.KoinComponent.inject(
    qualifier: Qualifier? = null, noinline parameters: ParametersDefinition? = null
): Lazy<T> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getKoin().get<T>(qualifier, parameters) }
