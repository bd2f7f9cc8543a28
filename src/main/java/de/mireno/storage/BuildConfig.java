package de.mireno.storage;

public final class BuildConfig {
}
