/*
 * A Dagger component that exposes the API service and the feedback repository built by
 * FeedbackModule, each scoped as a singleton within the component.
 */
package com.drareza.features.feedback.di

import com.drareza.model.repository.IFeedbackRepository
import com.drareza.service.IApiService

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(modules = [FeedbackModule::class])
interface FeedbackComponent {
    fun apiService(): IApiService

    fun feedbackRepository(): IFeedbackRepository
}
