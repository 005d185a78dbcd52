/*
 * Outcome codes for content loading. ContentDownloader produces OK, STORAGE_ERROR, NO_CONNECTION,
 * INVALID_REQUEST and BROKEN_FILE; ContentManager also reports INVALID_REQUEST when no image can
 * be chosen.
 */
package ru.pelraro.mrgservice.advert;

public enum LoadResult {
    /**
     * Download successful
     */
    OK,

    /**
     * Incorrect input parameters
     */
    INCORRECT_PARAMS,

    /**
     * File can not be written
     */
    STORAGE_ERROR,

    /**
     * No connection
     */
    NO_CONNECTION,

    /**
     * Server rejected the request
     */
    INVALID_REQUEST,

    /**
     * Server side error occurs
     */
    SERVER_ERROR,

    /**
     * Broken files error
     */
    BROKEN_FILE
}
