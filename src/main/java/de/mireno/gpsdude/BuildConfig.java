package de.mireno.gpsdude;

public final class BuildConfig {
}
