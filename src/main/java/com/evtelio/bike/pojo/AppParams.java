/*
 * Holds app-wide state (login token, user, bound bike info, screen metrics, Bluetooth name and
 * address, firmware version) in a lazily created singleton. The object can be written to a Parcel
 * and rebuilt through CREATOR, and resetAppParams copies another instance's fields into the live
 * one. release resets the fields by copying from a freshly built object, then drops the singleton
 * so that the next getInstance builds a new one. Not every field is parcelled or copied; the
 * comments on those methods list which fields are left out.
 */
package com.evtelio.bike.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtelio.bike.network.Lifecycle;

/**
 * 应用程序参数
 */
public class AppParams implements Parcelable, Lifecycle {

    /**
     * Rebuilds an instance through the Parcel constructor, which must read values in exactly the
     * order writeToParcel writes them.
     */
    public static final Parcelable.Creator<AppParams> CREATOR = new Parcelable.Creator<AppParams>() {
        public AppParams createFromParcel(Parcel in) {
            return new AppParams(in);
        }

        public AppParams[] newArray(int size) {
            return new AppParams[size];
        }
    };
    private String token;
    private boolean isNewestVersion;
    private float density;
    private int screenHeight;
    private int screenWidth;
    /**
     * A null carInfo is what isBoundBike treats as no bike bound.
     */
    private CarInfo carInfo = null;
    private User user;
    private boolean isLogin;
    private String deviceId;// 设备ID
    private boolean isGetToken;
    private String mBTName;
    private String mBTAddress;

    private boolean hasNewSubscribe;
    private boolean isRefreshAtOnce;

    /**
     * Raw number as stored. getFirmwareVersion divides it by ten for display, and getVe returns it
     * unchanged.
     */
    private String firmwareVersion = "0";// 固件版本号 :对应接口里的ve
    /**
     * Kept as text; getMd parses it and falls back to -1.
     */
    private String md = "2";
    private static AppParams instance;

    /**
     * Only this constructor runs init; the Parcel constructor relies on the values read from the
     * parcel instead.
     */
    private AppParams() {
        init();
    }

    /**
     * The read order mirrors writeToParcel: string array, boolean array, int array, float, user,
     * carInfo, firmware string. Each array is preallocated at the length that was written, because
     * readStringArray, readBooleanArray and readIntArray fill an existing array of matching size.
     */
    private AppParams(Parcel in) {
        String[] strings = new String[2];
        in.readStringArray(strings);

        boolean[] booleans = new boolean[4];
        in.readBooleanArray(booleans);

        int[] ints = new int[2];
        in.readIntArray(ints);

        this.density = in.readFloat();

        this.user = (User) in.readSerializable();
        this.token = strings[0];

        this.carInfo = (CarInfo) in.readSerializable();
        this.deviceId = strings[1];
        this.isNewestVersion = booleans[0];
        this.isLogin = booleans[1];
        this.hasNewSubscribe = booleans[2];
        this.isRefreshAtOnce = booleans[3];

        this.screenHeight = ints[0];
        this.screenWidth = ints[1];

        this.firmwareVersion = in.readString();
    }

    /**
     * Defaults are an 800x480 screen, density 0 until it is set, and the app treated as the newest
     * version until told otherwise.
     */
    public void init() {
        screenHeight = 800;
        screenWidth = 480;
        density = 0;
        isNewestVersion = true;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public synchronized static AppParams getInstance() {
        if (instance == null) {
            instance = new AppParams();
        }
        return instance;
    }

    public String getBTName() {
        return mBTName;
    }

    public void setBTName(String mBTName) {
        this.mBTName = mBTName;
    }

    public String getBTAddress() {
        return mBTAddress;
    }

    public void setBTAddress(String mBTAddress) {
        this.mBTAddress = mBTAddress;
    }

    public boolean isGetToken() {
        return isGetToken;
    }

    public void setGetToken(boolean isGetToken) {
        this.isGetToken = isGetToken;
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order defines the parcel layout that the Parcel constructor reads back. mBTName,
        // mBTAddress, isGetToken and md are not written, so a rebuilt object has null, null, false
        // and "2" for them.
        out.writeStringArray(new String[]{this.token, this.deviceId});
        out.writeBooleanArray(new boolean[]{this.isNewestVersion, this.isLogin, this.hasNewSubscribe, this.isRefreshAtOnce});
        out.writeIntArray(new int[]{this.screenHeight, this.screenWidth});
        out.writeFloat(this.density);
        out.writeSerializable(this.user);
        out.writeSerializable(this.carInfo);
        out.writeString(this.firmwareVersion);
    }

    /**
     * Copies another instance's values into this one field by field, and a null argument changes
     * nothing. carInfo, the Bluetooth fields, isGetToken and md are not copied and keep this
     * object's values. user is shared by reference rather than duplicated.
     */
    public void resetAppParams(AppParams appParams) {
        if (appParams != null) {
            this.token = appParams.getToken();
            this.isNewestVersion = appParams.isNewestVersion();
            this.density = appParams.getDensity();
            this.screenHeight = appParams.getScreenHeight();
            this.screenWidth = appParams.getScreenWidth();
            this.user = appParams.getUser();
            this.isLogin = appParams.isLogin();
            this.deviceId = appParams.getDeviceId();
            this.hasNewSubscribe = appParams.isHasNewSubscribe();
            this.isRefreshAtOnce = appParams.isRefreshAtOnce();
            // Uses getVe, the raw value; getFirmwareVersion would store a number already divided
            // by ten.
            this.firmwareVersion = appParams.getVe();
        }
    }

    public void setCarInfo(CarInfo carInfo) {
        this.carInfo = carInfo;
    }

    /**
     * Never returns null, because it creates and stores an empty CarInfo on first access. From
     * then on isBoundBike returns true.
     */
    public CarInfo getCarInfo() {
        if (carInfo == null) {
            carInfo = new CarInfo();
        }
        return carInfo;
    }

    /**
     * Bound only means a CarInfo object exists, not that its fields are filled.
     */
    public boolean isBoundBike() {
        if (carInfo == null) {
            return false;
        }
        return true;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public String getToken() {
        // A null token comes back as an empty string, so callers never receive null.
        return token != null ? token : "";
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isNewestVersion() {
        return isNewestVersion;
    }

    public void setNewestVersion(boolean isNewestVersion) {
        this.isNewestVersion = isNewestVersion;
    }

    public boolean isLogin() {
        return this.isLogin;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isHasNewSubscribe() {
        return hasNewSubscribe;
    }

    public boolean isRefreshAtOnce() {
        return isRefreshAtOnce;
    }

    public void setRefreshAtOnce(boolean isRefreshAtOnce) {
        this.isRefreshAtOnce = isRefreshAtOnce;
    }

    public void setHasNewSubscribe(boolean hasNewSubscribe) {
        this.hasNewSubscribe = hasNewSubscribe;
    }

    /**
     * Example: md "2" gives 2, while null or non-integer text makes Integer.valueOf throw and
     * leaves the -1 fallback.
     */
    public int getMd() {
        int md = -1;
        try {
            md = Integer.valueOf(this.md);
        } catch (Exception e) {

        }
        return md;
    }

    public void setMd(String md) {
        this.md = md;
    }

    public String getFirmwareVersion() {
        try {
            // Example: stored "12" gives "1.2" and "0" gives "0.0"; non-numeric text is returned
            // as it is, and null comes back as null.
            return String.valueOf(Double.valueOf(firmwareVersion) / 10.0);
        } catch (Exception e) {
            return firmwareVersion;
        }
    }

    public String getVe() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void restBikeState() {
    }

    public void logout() {
        // Only the login flag and the user are cleared; token, carInfo and device fields stay.
        this.isLogin = false;
        this.user = null;
    }

    public void release() {
        // The new object comes from the private constructor, so init defaults apply and are copied
        // in; fields that resetAppParams skips, such as carInfo, keep their old values on this
        // object.
        resetAppParams(new AppParams());
        instance = null;
    }

}
