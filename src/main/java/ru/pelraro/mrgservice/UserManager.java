package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Log;

import ru.pelraro.mrgservice.util.optional.Optional;

/**
 * User`s data manager class.
 */

public class UserManager {
    private static final String usersFilePath = FileUtils.getAppDataPath() + "users.properties";
    private MRGSMap users = null;
    private int currentSlot = 0; // 1..10
    private String currentUserId;
    private int loginTime;
    private int logoutTime;
    private int registerTime;

    private static UserManager instance = null;

    // MARK: -Singleton
    private UserManager() {
    }

    private boolean hasUserId(String userId) {
        MRGSMap userInfo;
        MRGSMap users = getUsers();

        if (users != null) {
            for (Object key : users.keySet()) {
                userInfo = (MRGSMap) users.get(key);
                Object existedUserId = userInfo.get("userId");
                if (existedUserId.toString().equals(userId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
            instance.init();
        }
        return instance;
    }

    // If some slot is free - it`s returned. otherwise = 1.
    private int findFreeSlot() {
        MRGSMap usersInfo = getUsers();
        if (usersInfo != null) {
            for (int slot = 1; slot < 11; slot++) {
                if (usersInfo.get(slot) == null) {
                    return slot;
                }
            }
        }
        return 1;
    }

    private void init() {

    }

    public void reset() {
    }

    public String registerUser(String newUserId, int slot) {
        if (slot > 10 || slot < 1) {
            String errorString = "user slot should be <= 10 and > 0";
            Logger.error(errorString);
            return null;
        }
        MRGSMap usersInfo = getUsers();
        if (usersInfo != null && usersInfo.size() > 0) {
            if (usersInfo.get(slot) != null) {
                String errorString = "slot " + slot + " already busy";
                Logger.error(errorString);
                return null;
            }
            if (hasUserId(newUserId)) {
                String errorString = "user id " + newUserId + " already busy";
                Logger.error(errorString);
                return null;
            }
        } else {
            Logger.verbose("users list is empty");
        }


        MRGService.getInstance().getMyTracker().setUserId(newUserId);
        MRGService.getInstance().getMyTracker().registerUser(newUserId);

        MRGSMap userObj = new MRGSMap();

        int regUserTime = MrgUtils.currentTimeSeconds();
        userObj.addObject("registerTime", regUserTime);
        userObj.addObject("loginTime", 0);
        userObj.addObject("logoutTime", 0);
        userObj.addObject("userId", newUserId);
        userObj.addObject("slot", slot);

        Logger.verbose("registerNewUser with id: " + newUserId + " at slot: " + slot);

        if (usersInfo == null) {
            usersInfo = new MRGSMap();
        }

        usersInfo.addObject(slot, userObj);
        setUsers(usersInfo);

        // POST request

        MRGSMap request = new MRGSMap();
        MRGSMap getMap = new MRGSMap();
        getMap.addObject("action", "userRegister");

        MRGSMap postMap = new MRGSMap();
        postMap.addObject("user", userObj);
        postMap.addObject("language", DeviceInfo.getInstance().getLanguage());

        request.addObject("GET", getMap);
        request.addObject("POST", postMap);

        TransferManager.send(request);
        return newUserId;
    }

    public String extractUserId(MRGSMap userInfo) {
        if (userInfo != null) {
            return userInfo.get("userId", "").toString();
        } else {
            return "";
        }
    }

    public MRGSMap getCurrentUser() {
        if (currentSlot > 0 && currentSlot <= 10) {
            MRGSMap user = new MRGSMap();
            user.addObject("userId", currentUserId);
            user.addObject("loginTime", loginTime);
            user.addObject("logoutTime", logoutTime);
            user.addObject("registerTime", registerTime);
            user.addObject("slot", currentSlot);
            Logger.verbose("getCurrentUser userId: " + currentUserId + " slot: " + currentSlot);
            return user;
        }
        Logger.verbose("getCurrentUser user is null");
        return null;
    }

    public boolean authorizeUser(String newUserId) {
        Logger.verbose("authorizationUserWithId: " + newUserId);

        MRGSMap usersInfo = getUsers();
        if (usersInfo != null) {
            for (Object key : usersInfo.keySet()) {
                MRGSMap user = (MRGSMap) usersInfo.valueForKey(key);
                String existedUserId = user.valueForKey("userId").toString();

                if (existedUserId.equals(newUserId)) {
                    MRGService.getInstance().getMyTracker().setUserId(existedUserId);
                    MRGService.getInstance().getMyTracker().authorizeUser(existedUserId);
                    int currentTime = MrgUtils.currentTimeSeconds();
                    user.addObject("loginTime", currentTime);

                    usersInfo.addObject(key, user);
                    setUsers(usersInfo);

                    // Form POST request

                    MRGSMap request = new MRGSMap();
                    MRGSMap getMap = new MRGSMap();
                    getMap.addObject("action", "userLogin");

                    MRGSMap postMap = new MRGSMap();
                    postMap.addObject("user", user);
                    postMap.addObject("language", DeviceInfo.getInstance().getLanguage());

                    request.addObject("GET", getMap);
                    request.addObject("POST", postMap);

                    if (user.objectForKey("userId") != null) {
                        currentUserId = user.objectForKey("userId").toString();
                        Logger.verbose("authorizationUserWithId setCurrentUserId: " + currentUserId);
                    }
                    if (user.objectForKey("loginTime") != null) {
                        loginTime = Integer.parseInt(user.objectForKey("loginTime").toString());
                    }
                    if (user.objectForKey("logoutTime") != null) {
                        logoutTime = Integer.parseInt(user.objectForKey("logoutTime").toString());
                    }
                    if (user.objectForKey("registerTime") != null) {
                        registerTime = Integer.parseInt(user.objectForKey("registerTime").toString());
                    }
                    if (user.objectForKey("slot") != null) {
                        currentSlot = Integer.parseInt(user.objectForKey("slot").toString());
                    }

                    TransferManager.send(request);
                    ServerDataSender.getInstance().sendServerData();

                    Context context = MRGService.getContext();
                    if (context != null) {
                        if (Billing.isAvailable(context)) {
                            Billing.createForStore().stop();
                        }
                    }

                    return true;
                }

            }
        }
        return false;
    }

    public String getCurrentUserId() {
        MRGSMap currentUser = getCurrentUser();
        String s;
        if (currentUser == null ||
                currentUser.objectForKey("slot") == null ||
                Integer.parseInt(currentUser.objectForKey("slot").toString()) <= 0) {
            s = null;
        } else {
            s = currentUser.objectForKey("userId").toString();
        }
        Logger.verbose("getCurrentUserId " + s);
        return s;
    }

    public String registerInFreeSlot(String userId) {

        if (getUsers() != null && getUsers().size() >= 10) {
            Logger.error("Not enough free slots!");
            return null;
        }
        int freeSlot = findFreeSlot();
        String newUserId = registerUser(userId, freeSlot);

        return newUserId;
    }

    boolean saveUsers(MRGSMap usersInfo) {
        if (usersInfo == null) {
            Logger.error("can`t save, usersInfo is null");
            return false;
        }
        try {
            byte[] originBytes = ArchiveCodec.createEncoder(usersInfo).serialize();
            byte[] cipherText = MrgUtils.encryptAes(originBytes, StringDecoder.decode(StringDecoder.table4).getBytes());
            return FileUtils.writeBytes(cipherText, usersFilePath);
        } catch (Exception e) {
            Log.e(Logger.tag, e.getMessage(), e);
        }
        return false;
    }

    //Returns logined if exist, otherwise - user, added recently. Otherwise return nil
    public Optional<MRGSMap> getLastLoggedInUser() {
        try {
            final MRGSMap usersInfo = getUsers();
            if (usersInfo == null || usersInfo.size() <= 0) {
                return Optional.empty();
            }

            MRGSMap lastLoggedInUser = null;

            for (int slot = 1; slot <= 10; slot++) {
                final MRGSMap user = (MRGSMap) usersInfo.get(slot);

                if (user != null) {
                    if (lastLoggedInUser == null) {
                        lastLoggedInUser = user;
                    }

                    final int loginTime = (Integer) user.get("loginTime", 0);
                    final int currentLastLoggedInLoginTime = (Integer) lastLoggedInUser.get("loginTime", 0);
                    if (loginTime > currentLastLoggedInLoginTime) {
                        lastLoggedInUser = user;
                    }
                }
            }

            return Optional.ofNullable(lastLoggedInUser);
        } catch (Throwable e) {
            Logger.error("Error getting last loggedin user");
            return Optional.empty();
        }
    }

    void setUsers(MRGSMap newUsers) {
        this.users = newUsers;
    }

    public MRGSMap getUsers() {
        if (this.users == null) {
            users = loadUsers();
        }
        return this.users;
    }

    MRGSMap loadUsers() {
        byte[] cipherText = FileUtils.readBytes(usersFilePath);
        if (cipherText == null) {
            return null;
        }

        byte[] originBytes = MrgUtils.decryptAes(cipherText, StringDecoder.decode(StringDecoder.table4).getBytes());
        if (originBytes != null) {
            MRGSMap usersMap = (MRGSMap) ArchiveCodec.decode(originBytes);
            if (usersMap != null)
                return usersMap;
        }

        return null;
    }

    public void persistUsers() {
        saveUsers(users);
    }
}
