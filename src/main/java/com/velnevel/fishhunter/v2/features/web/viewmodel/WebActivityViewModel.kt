/*
 * Empty ViewModel for the web screen, holding no state or methods.
 */
package com.velnevel.fishhunter.v2.features.web.viewmodel

import androidx.lifecycle.ViewModel

class WebActivityViewModel : ViewModel()
