package ru.priveza;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
