/*
 * Wraps BusinessModule2.provideAvailableStorageSubject, which takes no arguments, as a Factory of
 * LongValueSubject. Each get() calls the module again and throws NullPointerException on a null
 * result.
 */
package de.meldalio.simpleactivation.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import de.meldalio.simpleactivation.sdk.business.transfer.LongValueSubject;

public final class TransferFactory2 implements Factory<LongValueSubject> {
    private final BusinessModule2 module;

    public TransferFactory2(BusinessModule2 module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public LongValueSubject get() {
        return Preconditions.checkNotNull(
                module.provideAvailableStorageSubject(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<LongValueSubject> create(BusinessModule2 module) {
        return new TransferFactory2(module);
    }
}
