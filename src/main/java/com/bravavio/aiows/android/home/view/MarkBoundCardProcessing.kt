package com.bravavio.aiows.android.home.view

/** Marks the bound card as processing. */
internal suspend fun HomeFragment.markBoundCardProcessing(boundCardId: String) {
    // boundCardId is passed through without any check here.
    homeViewModel.markCardProcessing(boundCardId)
}
