package de.meldalio.simpleactivation.sdk.core.di

import de.meldalio.simpleactivation.sdk.di.SdkComponent2

/**
 * The real graph. SdkComponent2 holds it, built with DaggerDIComponent.builder().appModule(...).build().
 */
typealias DaggerDIComponent = SdkComponent2
