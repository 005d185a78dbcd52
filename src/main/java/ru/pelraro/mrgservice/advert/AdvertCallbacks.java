/*
 * Callback contracts used around advert display: a completion listener told whether the advert was
 * skipped, and a slider listener told when slider content is ready or could not be loaded.
 */
package ru.pelraro.mrgservice.advert;

public interface AdvertCallbacks {

    /**
     * Completion listener is called when advert finishes.
     */
    interface CompletionListener {
        /**
         * Advert has been finished
         *
         * @param skipped true if was skipped by user
         */
        void onCompleted(boolean skipped);
    }

    interface SliderListener {

        /**
         * Called then slider ready to be shown
         */
        void onReady();

        /**
         * Called then slider can not be loaded
         */
        void onFailed();
    }
}
