package ru.pelraro.mrgservice;

/**
 * Asks the server for the app's server data. The reply reaches the Listener given to
 * MRGService.initialize.
 */
public class ServerDataSender {
    public interface Listener {
        void onServerDataReceived(MRGSMap serverData);

        void onPromoBannersReceived(MRGSMap promoBanners);
    }

    private static ServerDataSender instance = null;

    public static synchronized ServerDataSender getInstance() {
        if (instance == null) {
            instance = new ServerDataSender();
        }
        return instance;
    }

    public void sendServerData() {
        MRGSMap params = new MRGSMap();
        params.put("GET", new MRGSMap("action", "ServerData"));
        TransferManager.send(params);
    }
}
