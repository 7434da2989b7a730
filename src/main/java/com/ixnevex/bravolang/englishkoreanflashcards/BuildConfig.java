package com.ixnevex.bravolang.englishkoreanflashcards;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
