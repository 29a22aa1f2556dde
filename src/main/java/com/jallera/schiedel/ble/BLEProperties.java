/*
 * Holds a fixed lookup table that maps a setting or reading name to a BLEProperty. Each
 * BLEProperty carries a four-hex-digit device address and a type code. The file also holds the
 * UUID strings for the GATT service, characteristics and descriptor. The constructor fills the
 * table once, and callers then only read it through getProperty. The BLEProperty they get back
 * gives its address byte-swapped through getAddress. Names match exactly and case-sensitively, so
 * a misspelt key yields null instead of an error.
 */
package com.jallera.schiedel.ble;

import java.util.HashMap;
import java.util.Map;

public class BLEProperties {

    /**
     * Full 128-bit UUIDs in the Bluetooth base-UUID form, where only the first group varies. The
     * two characteristic UUIDs differ from MAIN_SERVICE_UUID only in the last digit of that group.
     */
    public static final String ALIN_ADDRESS_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String ALIN_DATA_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * 0x2901 is the standard Characteristic User Description descriptor, written on the same base
     * UUID.
     */
    public static final String DESCRIPTOR_UUID = "00002901-0000-1000-8000-00805f9b34fb";
    public static final String MAIN_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Not a full UUID: it is the tail that the four strings above share after their first group.
     * For example, "0000fff1-" plus this value rebuilds ALIN_ADDRESS_UUID, so a full UUID can be
     * made by prefixing an eight-digit group and a hyphen.
     */
    public static final String BLUETOOTH_MAIN_UUID = "0000-1000-8000-00805f9b34fb";

    /**
     * Keyed by exact property name, and each entry's own key equals its map key. Only the
     * constructor writes to it and the map itself is never handed out, so the table stays as
     * built.
     */
    private Map<String, BLEProperty> mProperties = new HashMap<>();

    /**
     * Addresses are written high byte first as four hex digits, e.g. "1EF2", which
     * BLEProperty.getAddress returns as "F21E". The third argument is a type code that is stored
     * as given and not interpreted here; the entries use 0x22, 0x12 or, once, 0x11.
     */
    public BLEProperties() {
        mProperties.put("cAmbientTemp", new BLEProperty("cAmbientTemp", "1EF2", 0x22));
        mProperties.put("cSensorError", new BLEProperty("cSensorError", "1D4E", 0x22));
        mProperties.put("vTcTemp1", new BLEProperty("vTcTemp1", "1D96", 0x22));
        mProperties.put("BoardTemp", new BLEProperty("BoardTemp", "1D98", 0x22));
        mProperties.put("vPtTempDec1", new BLEProperty("vPtTempDec1", "1EF4", 0x22));
        mProperties.put("vPtTempDec2", new BLEProperty("vPtTempDec2", "1EF6", 0x22));
        mProperties.put("vPtTempDec3", new BLEProperty("vPtTempDec3", "1EF8", 0x22));
        mProperties.put("DoorSwMode1", new BLEProperty("DoorSwMode1", "1C9E", 0x12));
        mProperties.put("DoorSwMode2", new BLEProperty("DoorSwMode2", "1CA0", 0x12));
        mProperties.put("_bDoorSw1", new BLEProperty("_bDoorSw1", "1E40", 0x12));
        mProperties.put("_bDoorSw2", new BLEProperty("_bDoorSw2", "1E42", 0x12));
        mProperties.put("_bDoorOpen", new BLEProperty("_bDoorOpen", "1E7C", 0x12));
        mProperties.put("MotorType", new BLEProperty("MotorType", "1CA6", 0x12));
        mProperties.put("MotorRunTime", new BLEProperty("MotorRunTime", "1C5A", 0x12));
        mProperties.put("cMotorError", new BLEProperty("cMotorError", "1E2A", 0x22));
        mProperties.put("_RelayFunct1", new BLEProperty("_RelayFunct1", "1C78", 0x12));
        mProperties.put("_RelayFunct2", new BLEProperty("_RelayFunct2", "1C7A", 0x12));
        mProperties.put("_RelayFunct3", new BLEProperty("_RelayFunct3", "1C7C", 0x12));
        mProperties.put("_RelayStatus", new BLEProperty("_RelayStatus", "1EAE", 0x12));
        mProperties.put("_RelayTime1", new BLEProperty("_RelayTime1", "1C7E", 0x12));
        mProperties.put("_RelayTime2", new BLEProperty("_RelayTime2", "1C80", 0x12));
        mProperties.put("_RelayTime3", new BLEProperty("_RelayTime3", "1C82", 0x12));
        mProperties.put("_RelaySetTemp1", new BLEProperty("_RelaySetTemp1", "1C84", 0x22));
        mProperties.put("_RelaySetTemp2", new BLEProperty("_RelaySetTemp2", "1C86", 0x22));
        mProperties.put("_RelaySetTemp3", new BLEProperty("_RelaySetTemp3", "1C88", 0x22));
        mProperties.put("_RelayHyst1", new BLEProperty("_RelayHyst1", "1C8A", 0x12));
        mProperties.put("_RelayHyst2", new BLEProperty("_RelayHyst2", "1C8C", 0x12));
        mProperties.put("_RelayHyst3", new BLEProperty("_RelayHyst3", "1C8E", 0x12));
        mProperties.put("_RelaySensor1", new BLEProperty("_RelaySensor1", "1C90", 0x12));
        mProperties.put("_RelaySensor2", new BLEProperty("_RelaySensor2", "1C92", 0x12));
        mProperties.put("_RelaySensor3", new BLEProperty("_RelaySensor3", "1C94", 0x12));
        mProperties.put("_RelayBuffSensor1", new BLEProperty("_RelayBuffSensor1", "1C96", 0x12));
        mProperties.put("_RelayBuffSensor2", new BLEProperty("_RelayBuffSensor2", "1C98", 0x12));
        mProperties.put("_RelayBuffSensor3", new BLEProperty("_RelayBuffSensor3", "1C9A", 0x12));
        mProperties.put("_RelayAlarmTemp", new BLEProperty("_RelayAlarmTemp", "1C9C", 0x22));
        mProperties.put("_vPtTemp1", new BLEProperty("_vPtTemp1", "1D9E", 0x22));
        mProperties.put("_vPtTemp2", new BLEProperty("_vPtTemp2", "1DA0", 0x22));
        mProperties.put("_vPtTemp3", new BLEProperty("_vPtTemp3", "1DA2", 0x22));
        // Same address 1D96 and same type as vTcTemp1 above, so both names lead to the same
        // location.
        mProperties.put("_vTcTemp1", new BLEProperty("_vTcTemp1", "1D96", 0x22));
        mProperties.put("_RelayHystDT", new BLEProperty("_RelayHystDT", "1CA2", 0x12));
        // Same addresses as vPtTempDec1..3 but with type 0x12 instead of 0x22. For the same
        // address, the name looked up decides which type code the caller receives.
        mProperties.put("_vPtTempDec1", new BLEProperty("_vPtTempDec1", "1EF4", 0x12));
        mProperties.put("_vPtTempDec2", new BLEProperty("_vPtTempDec2", "1EF6", 0x12));
        mProperties.put("_vPtTempDec3", new BLEProperty("_vPtTempDec3", "1EF8", 0x12));
        // Apart from ncs and kcs, the block from here to Edo advances by 2 per entry in
        // declaration order. For example, t-1 is at 1C00, tE1 at 1C04 and Edo at 1C58.
        mProperties.put("t-1", new BLEProperty("t-1", "1C00", 0x12));
        mProperties.put("t-10", new BLEProperty("t-10", "1C02", 0x12));
        mProperties.put("tE1", new BLEProperty("tE1", "1C04", 0x12));
        mProperties.put("tE2", new BLEProperty("tE2", "1C06", 0x12));
        mProperties.put("kk", new BLEProperty("kk", "1C08", 0x12));
        mProperties.put("tSS", new BLEProperty("tSS", "1C0A", 0x12));
        mProperties.put("kSS", new BLEProperty("kSS", "1C0C", 0x12));
        mProperties.put("Fm-1", new BLEProperty("Fm-1", "1C0E", 0x12));
        mProperties.put("Fm-3", new BLEProperty("Fm-3", "1C10", 0x12));
        // ncs and kcs break the 1C00 run with 1CB0 and 1CB2. They are put again further down with
        // identical values.
        mProperties.put("ncs", new BLEProperty("ncs", "1CB0", 0x12));
        mProperties.put("kcs", new BLEProperty("kcs", "1CB2", 0x12));
        mProperties.put("tS1", new BLEProperty("tS1", "1C12", 0x12));
        mProperties.put("CS1", new BLEProperty("CS1", "1C14", 0x12));
        mProperties.put("CS2", new BLEProperty("CS2", "1C16", 0x12));
        mProperties.put("td2", new BLEProperty("td2", "1C18", 0x12));
        mProperties.put("ktd", new BLEProperty("ktd", "1C1A", 0x12));
        mProperties.put("k-0", new BLEProperty("k-0", "1C1C", 0x12));
        mProperties.put("k-1", new BLEProperty("k-1", "1C1E", 0x12));
        mProperties.put("k-2", new BLEProperty("k-2", "1C20", 0x12));
        mProperties.put("k-3", new BLEProperty("k-3", "1C22", 0x12));
        mProperties.put("k-4", new BLEProperty("k-4", "1C24", 0x12));
        mProperties.put("k-5", new BLEProperty("k-5", "1C26", 0x12));
        mProperties.put("k-6", new BLEProperty("k-6", "1C28", 0x12));
        mProperties.put("k-7", new BLEProperty("k-7", "1C2A", 0x12));
        mProperties.put("k-8", new BLEProperty("k-8", "1C2C", 0x12));
        mProperties.put("k-9", new BLEProperty("k-9", "1C2E", 0x12));
        mProperties.put("k-10", new BLEProperty("k-10", "1C30", 0x12));
        mProperties.put("td1", new BLEProperty("td1", "1C32", 0x12));
        mProperties.put("k-11", new BLEProperty("k-11", "1C34", 0x12));
        mProperties.put("k-12", new BLEProperty("k-12", "1C36", 0x12));
        mProperties.put("k-13", new BLEProperty("k-13", "1C38", 0x12));
        mProperties.put("k-14", new BLEProperty("k-14", "1C3A", 0x12));
        mProperties.put("k-15", new BLEProperty("k-15", "1C3C", 0x12));
        mProperties.put("k-16", new BLEProperty("k-16", "1C3E", 0x12));
        mProperties.put("k-17", new BLEProperty("k-17", "1C40", 0x12));
        mProperties.put("k-18", new BLEProperty("k-18", "1C42", 0x12));
        mProperties.put("E-C", new BLEProperty("E-C", "1C44", 0x12));
        mProperties.put("k-E", new BLEProperty("k-E", "1C46", 0x12));
        mProperties.put("EEC", new BLEProperty("EEC", "1C48", 0x12));
        mProperties.put("E-o", new BLEProperty("E-o", "1C4A", 0x12));
        mProperties.put("t-s", new BLEProperty("t-s", "1C4C", 0x12));
        mProperties.put("E-s", new BLEProperty("E-s", "1C4E", 0x12));
        mProperties.put("kbf", new BLEProperty("kbf", "1C50", 0x12));
        mProperties.put("ksb", new BLEProperty("ksb", "1C52", 0x12));
        mProperties.put("kbo", new BLEProperty("kbo", "1C54", 0x12));
        mProperties.put("Edi", new BLEProperty("Edi", "1C56", 0x12));
        mProperties.put("Edo", new BLEProperty("Edo", "1C58", 0x12));
        mProperties.put("tdr", new BLEProperty("tdr", "1CAA", 0x12));
        mProperties.put("Edr", new BLEProperty("Edr", "1CAC", 0x12));
        mProperties.put("Xdr", new BLEProperty("Xdr", "1CAE", 0x12));
        // Putting an existing key again replaces the earlier entry. These values match the first
        // put, so the table's contents and size stay the same.
        mProperties.put("ncs", new BLEProperty("ncs", "1CB0", 0x12));
        mProperties.put("kcs", new BLEProperty("kcs", "1CB2", 0x12));
        mProperties.put("cSusi", new BLEProperty("cSusi", "1D76", 0x12));
        mProperties.put("cSusiValue", new BLEProperty("cSusiValue", "1D72", 0x22));
        mProperties.put("cSusiStatuses", new BLEProperty("cSusiStatuses", "1D70", 0x12));
        mProperties.put("cPowerIcon", new BLEProperty("cPowerIcon", "1C5C", 0x12));
        mProperties.put("cControllerStatus", new BLEProperty("cControllerStatus", "1E82", 0x12));
        mProperties.put("cRefillStatus", new BLEProperty("cRefillStatus", "1E8C", 0x12));
        mProperties.put("cAirSlider", new BLEProperty("cAirSlider", "1E62", 0x12));
        mProperties.put("cAirSliderInitialized", new BLEProperty("cAirSliderInitialized", "1E64", 0x12));
        mProperties.put("cAirSliderAutoManual", new BLEProperty("cAirSliderAutoManual", "1DEC", 0x12));
        mProperties.put("cSezam", new BLEProperty("cSezam", "1ECA", 0x12));
        mProperties.put("cNormalBrightness", new BLEProperty("cNormalBrightness", "1C60", 0x12));
        mProperties.put("cIdleBrightness", new BLEProperty("cIdleBrightness", "1C62", 0x12));
        mProperties.put("cIdleMode", new BLEProperty("cIdleMode", "1C64", 0x12));
        // 1C56 is also the address given to Edi above, so both names resolve to that address with
        // type 0x12.
        mProperties.put("cDisplayCleaning", new BLEProperty("cDisplayCleaning", "1C56", 0x12));
        mProperties.put("cSoundVolume", new BLEProperty("cSoundVolume", "1C66", 0x12));
        mProperties.put("cSchemeData", new BLEProperty("cSchemeData", "1C68", 0x12));
        mProperties.put("cLanguage", new BLEProperty("cLanguage", "1C6A", 0x12));
        mProperties.put("cSetDoorInactive", new BLEProperty("cSetDoorInactive", "1DF0", 0x12));
        mProperties.put("cDoorInactive", new BLEProperty("cDoorInactive", "1DF4", 0x12));
        mProperties.put("cAdvancedPassword", new BLEProperty("cAdvancedPassword", "1C6C", 0x12));
        mProperties.put("cBluetoothPin", new BLEProperty("cBluetoothPin", "1F06", 0x12));
        mProperties.put("cFireplaceSelection", new BLEProperty("cFireplaceSelection", "1E06", 0x12));
        mProperties.put("cTest", new BLEProperty("cTest", "1E46", 0x12));
        // The only entry with type code 0x11. The number is passed through unchanged to whoever
        // reads getType.
        mProperties.put("cControllerReset", new BLEProperty("cControllerReset", "1E48", 0x11));
        mProperties.put("cFactoryReset", new BLEProperty("cFactoryReset", "1E68", 0x12));
        mProperties.put("cSaveUserData", new BLEProperty("cSaveUserData", "1EFA", 0x12));
        mProperties.put("cLoadUserData", new BLEProperty("cLoadUserData", "1EFC", 0x12));
        mProperties.put("cControllerVersion", new BLEProperty("cControllerVersion", "1ED6", 0x12));
        mProperties.put("cControllerVersion2", new BLEProperty("cControllerVersion2", "1ED8", 0x12));
        mProperties.put("cBluetoothVersion", new BLEProperty("cBluetoothVersion", "1E4A", 0x12));
        mProperties.put("cBluetoothVersion2", new BLEProperty("cBluetoothVersion2", "1E4C", 0x12));
        mProperties.put("cSensorStatus", new BLEProperty("cSensorStatus", "1EA2", 0x12));

    }

    /**
     * Looks the name up by exact string match and returns the shared BLEProperty instance. It
     * returns null for any unknown key, and for a null key, which HashMap accepts without
     * throwing.
     */
    public BLEProperty getProperty(String key) {
        return mProperties.get(key);
    }

}
