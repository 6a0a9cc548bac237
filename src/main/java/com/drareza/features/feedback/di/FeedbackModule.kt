/*
 * Supplies the feedback dependencies to Dagger. The API service is taken from Injection, and the
 * repository wraps that same service in an API-backed implementation.
 */
package com.drareza.features.feedback.di

import com.drareza.model.repository.IFeedbackRepository
import com.drareza.model.repository.api.ApiFeedbackRepository
import com.drareza.service.IApiService
import com.drareza.service.Injection

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class FeedbackModule {

    @Provides
    @Singleton
    fun provideApiService(): IApiService {
        return Injection.injectRepository()
    }

    @Provides
    @Singleton
    fun provideFeedbackRepository(apiService: IApiService): IFeedbackRepository {
        return ApiFeedbackRepository(apiService)
    }
}
