/*
 * Builds HomeViewModel with a CardRepository given at construction, and forContext gets that
 * repository from CardRepository.getInstance using the application context.
 */
package com.bravavio.aiows.android.home.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.bravavio.aiows.android.home.data.CardRepository

/**
 * ViewModel factory for injecting CardRepository into HomeViewModel.
 */
class HomeViewModelFactory(
    private val cardRepository: CardRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of HomeViewModel.
        if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            return HomeViewModel(cardRepository) as T
        }
        // Any other requested class fails here instead of returning null.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }

    companion object {
        fun forContext(context: Context): HomeViewModelFactory {
            return HomeViewModelFactory(
                CardRepository.getInstance(context.applicationContext)
            )
        }
    }
}
