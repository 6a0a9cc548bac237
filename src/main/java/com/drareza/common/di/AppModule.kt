/*
 * Supplies the API service to Dagger. A single provider method hands out whatever
 * Injection.injectRepository() returns, typed as IApiService. Classes that depend on the interface
 * are kept apart from the concrete class behind it.
 */
package com.drareza.common.di

import com.drareza.service.IApiService
import com.drareza.service.Injection

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module
class AppModule {

    @Singleton
    @Provides
    fun provideApiService(): IApiService {
        return Injection.injectRepository()
    }
}
