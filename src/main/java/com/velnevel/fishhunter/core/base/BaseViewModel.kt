/*
 * Collects the Rx subscriptions that subclasses start, so they end when the ViewModel ends.
 */
package com.velnevel.fishhunter.core.base

import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

abstract class BaseViewModel: ViewModel() {

	private val disposables = CompositeDisposable()

	fun safeLaunch(job: () -> Disposable) {
		disposables.add(job())
	}

	override fun onCleared() {
		super.onCleared()
		// clear() disposes each subscription added through safeLaunch.
		disposables.clear()
	}
}
