package com.velnevel.fishhunter.v2.features.base

import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseViewModel : ViewModel(), Observable {

    /**
     * Subscriptions added here are disposed in onCleared.
     */
    val disposables = CompositeDisposable()

    private val callbacks = PropertyChangeRegistry()

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.remove(callback)
    }

    /**
     * Notify all subscribers of property changes.  All getters should be marked with @Bindable.
     */
    fun notifyChange() {
        // Field id 0 tells data binding that every property changed.
        callbacks.notifyCallbacks(this, 0, null)
    }

    /**
     * Notify subscribers of property change on a specific field.
     * All getters should be marked with @Bindable.
     *
     * @param fieldId The BR value for the field where we need to notify.
     */
    fun notifyPropertyChanged(fieldId: Int) {
        callbacks.notifyCallbacks(this, fieldId, null)
    }

    /**
     * Adds the Disposable that job returns, so it is disposed when the view model is cleared.
     */
    fun safeLaunch(job: () -> Disposable) {
        disposables.add(job())
    }

    override fun onCleared() {
        super.onCleared()
        // clear() disposes every subscription but keeps the container usable, unlike dispose().
        disposables.clear()
    }
}
