/*
 * Turns Android GATT numeric codes into readable names and checks UUIDs of services and
 * characteristics against fixed eight-digit prefixes. Three flag tables (characteristic
 * permissions, characteristic properties and descriptor permissions) all go through one helper
 * that tries an exact match first and then falls back to naming each set bit. A separate lookup
 * names service types, and a byte formatter renders raw values as hex. All state lives in static
 * maps filled once by static initializers and only read afterwards, so no setup or call order is
 * needed.
 */
package com.evtelio.bike.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class GattUtils {
    /**
     * These are compared against the first eight characters of UUID.toString(), which is lowercase
     * hex, so they must stay lowercase to match.
     */
    private static final String SERVICE_UUID_PREFIX = "0000ff00";
    private static final String CHARACTERISTIC_UUID_PREFIX_01 = "0000ff01";
    private static final String CHARACTERISTIC_UUID_PREFIX_02 = "0000ff02";
    
    /**
     * Keyed by the platform service type constant; getServiceType returns null for any type not
     * put here.
     */
    private static HashMap<Integer, String> serviceTypes = new HashMap<Integer, String>();
    
    static {
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_PRIMARY, "PRIMARY");
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_SECONDARY, "SECONDARY");
    }
    
    public static String getServiceType(int type) {
        return serviceTypes.get(type);
    }
    
    private static HashMap<Integer, String> characteristicPermissions = new HashMap<Integer, String>();
    
    static {
        characteristicPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ, "READ");
        characteristicPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        characteristicPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        characteristicPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "WRITE");
        characteristicPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        characteristicPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        characteristicPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        characteristicPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
        // An all-zero permission value hits this exact entry, so it yields "UNKNOW" rather than an
        // empty string.
        characteristicPermissions.put(0, "UNKNOW");
    }
    
    /**
     * Permissions arrive as a bit mask, so a combined value is named bit by bit.
     */
    public static String getCharacteristicPermissionNames(int permissions) {
        return joinFlagNames(characteristicPermissions, permissions);
    }
    
    /**
     * There is no zero entry here, so properties of 0 miss the exact lookup, find no set bits and
     * give "".
     */
    private static HashMap<Integer, String> characteristicProperties = new HashMap<Integer, String>();
    
    static {
        characteristicProperties.put(BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        characteristicProperties.put(BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");
        characteristicProperties.put(BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        characteristicProperties.put(BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        characteristicProperties.put(BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        characteristicProperties.put(BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        characteristicProperties.put(BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        characteristicProperties.put(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");
    }
    
    public static String getCharacteristicPropertyNames(int properties) {
        return joinFlagNames(characteristicProperties, properties);
    }
    
    private static HashMap<Integer, String> descriptorPermissions = new HashMap<Integer, String>();
    
    static {
        descriptorPermissions.put(BluetoothGattDescriptor.PERMISSION_READ, "READ");
        descriptorPermissions.put(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        descriptorPermissions.put(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        descriptorPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE, "WRITE");
        descriptorPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        descriptorPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        descriptorPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        descriptorPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
        descriptorPermissions.put(0, "UNKNOW");
    }
    
    public static String getDescriptorPermissionNames(int permissions) {
        return joinFlagNames(descriptorPermissions, permissions);
    }
    
    // Looks up the exact value first; otherwise joins the names of each set bit with "|".
    private static String joinFlagNames(HashMap<Integer, String> map, int flags) {
        String names = map.get(flags);
        // An exact match covers single flags and the zero entries; combined flags miss and fall
        // through, e.g. properties 0x12 (READ 0x02 plus NOTIFY 0x10) split into 2 and 16 and give
        // "READ|NOTIFY|", with a separator after the last name as well.
        if(TextUtils.isEmpty(names)) {
            List<Integer> flagList = splitFlagBits(flags);
            names = "";
            for(int i = 0; i < flagList.size(); i++) {
                names += map.get(flagList.get(i)) + "|";
            }
        }
        return names;
    }
    
    /**
     * Returns the set bits as single-bit values in ascending order, so names built from them run
     * from the lowest bit to the highest.
     */
    private static List<Integer> splitFlagBits(int flags) {
        List<Integer> flagList = new ArrayList<Integer>();
        for(int i = 0; i < 32; i++) {
            int flag = 1 << i;
            if((flags & flag) > 0) {
                flagList.add(flag);
            }
        }
        return flagList;
    }
    
    /**
     * Produces lowercase hex, two characters per byte, with no separators between bytes.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if(bytes != null && bytes.length > 0) {
            for(int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" instead of
                // "ffffffff".
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                // Single-digit values get a leading zero, e.g. 0x0A gives "0a", keeping every byte
                // two characters wide.
                if(hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            return sb.toString();
        }
        // Null or empty input gives null, not an empty string.
        return null;
    }
    
    public static boolean isServiceUuid(UUID uuid) {
        // A null UUID gives false instead of failing on toString().
        if(uuid != null) {
            String uuidString = uuid.toString();
            if(uuidString.startsWith(SERVICE_UUID_PREFIX)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same prefix test as isServiceUuid, against the first characteristic prefix; null gives
     * false.
     */
    public static boolean isCharacteristicUuid01(UUID uuid) {
        if(uuid != null) {
            String uuidString = uuid.toString();
            if(uuidString.startsWith(CHARACTERISTIC_UUID_PREFIX_01)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same prefix test against the second characteristic prefix; null gives false.
     */
    public static boolean isCharacteristicUuid02(UUID uuid) {
        if(uuid != null) {
            String uuidString = uuid.toString();
            if(uuidString.startsWith(CHARACTERISTIC_UUID_PREFIX_02)) {
                return true;
            }
        }
        return false;
    }
}
