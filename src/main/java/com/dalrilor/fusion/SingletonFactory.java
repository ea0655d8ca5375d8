/*
 * Provides one shared instance, created when SingletonHolder is first initialized on the first
 * getInstance call. createAdRequest hands out a fresh ConcreteAdRequest on every call, whatever
 * the context or placement.
 */
package com.dalrilor.fusion;

import android.content.Context;

import unnamed.Preconditions;

public class SingletonFactory extends AdServiceBase {
    private SingletonFactory() {
        // While the holder is still initializing, instance is null, so the first construction
        // passes this check.
        if (SingletonHolder.get() != null) {
            // a second instance must not be created
            Preconditions.throwRuntime("Singleton ...");
            throw null;
        }
    }

    @Override
    public AdRequest createAdRequest(Context context, String placementId) {
        return new ConcreteAdRequest();
    }

    public static SingletonFactory getInstance() {
        return SingletonHolder.get();
    }

    private static abstract class SingletonHolder {
        private static SingletonFactory instance = new SingletonFactory();

        public static SingletonFactory get() {
            return instance;
        }
    }
}
