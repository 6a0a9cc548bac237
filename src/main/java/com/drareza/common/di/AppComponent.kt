/*
 * Declares the Dagger component whose object graph is built from the bindings in AppModule.
 */
package com.drareza.common.di

import dagger.Component

@Component(modules = [AppModule::class])
interface AppComponent
