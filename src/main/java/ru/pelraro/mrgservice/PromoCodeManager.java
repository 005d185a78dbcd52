/*
 * Routes server responses about promo codes to a single registered listener, choosing the callback
 * by the response's action field.
 */
package ru.pelraro.mrgservice;

public class PromoCodeManager {
    public interface PromoCodeListener {
        void onPromoCodes(MRGSList codes);
        void onPromoCode(MRGSMap code);
        void onError(String error);
    }

    private static PromoCodeManager instance = null;
    private PromoCodeListener listener = null;

    public static PromoCodeManager getInstance() {
        if (instance == null) {
            instance = new PromoCodeManager();
        }
        return instance;
    }

    public void setListener(PromoCodeListener listener) {
        // Replaces any previous listener; passing null silences every callback.
        this.listener = listener;
    }

    void notifyError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    void handleResponse(MRGSMap response) {
        if (response == null) {
            notifyError("Сервер вернул ошибочные данные");
            return;
        }
        // For createPromoCode, the response must carry a map with a non-empty promo_code to reach
        // onPromoCode. For getAllPromoCodes, it needs a non-null list to reach onPromoCodes. Every
        // other case, including an unknown action, falls through to onError with the same message.
        String action = response.valueForKey("action").toString();
        if (action.equals("createPromoCode")) {
            MRGSMap promocode = (MRGSMap)response.valueForKey("response");
            if (promocode != null && promocode.valueForKey("promo_code") != null && promocode.valueForKey("promo_code").toString().length() > 0) {
                if (listener != null) {
                    listener.onPromoCode(promocode);
                }
                return;
            }
        }
        else if (action.equals("getAllPromoCodes")) {
            MRGSList promocodes = (MRGSList)response.valueForKey("response");
            if (promocodes != null) {
                if (listener != null) {
                    listener.onPromoCodes(promocodes);
                }
                return;
            }
        }
        notifyError("Сервер вернул ошибочные данные");
    }
}
