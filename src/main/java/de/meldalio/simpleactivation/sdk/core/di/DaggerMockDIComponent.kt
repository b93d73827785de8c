package de.meldalio.simpleactivation.sdk.core.di

import de.meldalio.simpleactivation.sdk.di.AppComponentImpl

/**
 * The mock graph (mock connector and protocols). AppComponentImpl holds it, built with
 * DaggerMockDIComponent.builder().appModule(...).build().
 */
typealias DaggerMockDIComponent = AppComponentImpl
