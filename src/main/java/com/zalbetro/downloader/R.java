package com.zalbetro.downloader;

public final class R {

    /**
     * Empty constructor to prevent someone from creating one accidentally.
     */
    private R() {};
}
