/*
 * Adds no members; it exposes SdkComponent's injection functions under the same @Singleton scope.
 */
package de.meldalio.simpleactivation.sdk.di

import javax.inject.Singleton

@Singleton
interface SdkRootComponent : SdkComponent
