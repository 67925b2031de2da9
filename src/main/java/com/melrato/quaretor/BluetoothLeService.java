/*
 * Holds one GATT link to a lock and takes it from connecting to receiving notifications. connect
 * stores the job values (bleComm, tags, advertisement) and opens the link. The callback then
 * discovers services, turns on notifications for the lock's characteristic through its CCCD, marks
 * the state "Ready" and asks PureControl to start the session. Each notification goes to
 * BLE_UpdateData.UpdateBLE_Status together with the stored job values, and commands go out through
 * writeCharacteristic. Link state is shared through the static SessionDone and GlobalVar.ble_State
 * and BLE_DisConnected, which close resets whenever the link drops or the service unbinds.
 */
package com.melrato.quaretor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.melrato.quaretor.data_handle.BLE_UpdateData;

import java.util.UUID;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;

/**
 * The GATT link to one lock: connects, discovers the lock's service, turns on its
 * notifications and hands every notification to BLE_UpdateData.UpdateBLE_Status.
 */
public class BluetoothLeService extends Service {

    /** The lock's service and its one characteristic (write without response, notify). */
    public static UUID UUID_Pair_Service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_Pair_Characteristic = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Client Characteristic Configuration descriptor (Bluetooth core spec). */
    public static UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** True once the previous GATT session is closed. */
    public static boolean SessionDone = true;

    /**
     * Set by onCreate or by getInstance, which replaces it when its application context differs
     * from the caller's.
     */
    private static BluetoothLeService instance;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mAddress = "";
    /**
     * The job name given to connect; it is passed on to PureControl.StartSession and to every
     * notification handler call.
     */
    private String ble_Comm = "";
    private String commTag = "";
    private String pairingTag = "";
    private ParseAdvertise.Advertise_Str advertise_str;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /** The running service, or one bound to context when none runs. */
    public static BluetoothLeService getInstance(Context context) {
        if (instance == null || instance.getApplicationContext() != context.getApplicationContext()) {
            // An object made here with new only gets a base context; the system calls none of its
            // lifecycle methods such as onCreate or onBind.
            BluetoothLeService svc = new BluetoothLeService();
            svc.attachBaseContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            instance = svc;
        }
        return instance;
    }

    public boolean initialize() {
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * Opens the link to device for the job bleComm. The session starts when the lock's
     * notifications are on.
     */
    public boolean connect(BluetoothDevice device, String bleComm, String commTag, String pairingTag, ParseAdvertise.Advertise_Str adv) {
        if (!initialize() || device == null)
            return false;
        this.ble_Comm = bleComm;
        this.commTag = commTag;
        this.pairingTag = pairingTag;
        this.advertise_str = adv;
        // Closes any earlier link first, so only one BluetoothGatt is held; close sets SessionDone
        // to true, and the following steps set it back to false.
        if (mBluetoothGatt != null)
            close();
        mAddress = device.getAddress();
        SessionDone = false;
        GlobalVar.ble_State = "Connecting";
        // From API 23 the LE transport is requested explicitly, so a dual-mode device is reached
        // over BLE; autoConnect false makes a direct connection attempt.
        if (Build.VERSION.SDK_INT >= 23)
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        // False only when connectGatt returned no object; whether the link comes up is reported
        // later in onConnectionStateChange.
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    /**
     * With no open GATT only the flags are reset; this runs on unbind, before a new connect and
     * when the current link drops.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        GlobalVar.BLE_DisConnected = true;
        GlobalVar.ble_State = "Disconnected";
        SessionDone = true;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        // Null when no link is open, services are not yet discovered, or the lock lacks the
        // service or the characteristic.
        if (mBluetoothGatt == null)
            return null;
        BluetoothGattService svc = mBluetoothGatt.getService(service);
        return svc == null ? null : svc.getCharacteristic(characteristic);
    }

    @SuppressWarnings("deprecation")
    public boolean writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value) {
        if (mBluetoothGatt == null)
            return false;
        try {
            // From API 33 the value is passed with the write and a status code comes back; earlier
            // the value is stored in the characteristic and the call returns a boolean.
            if (Build.VERSION.SDK_INT >= 33)
                return mBluetoothGatt.writeCharacteristic(ch, value, ch.getWriteType()) == BluetoothGatt.GATT_SUCCESS;
            ch.setValue(value);
            return mBluetoothGatt.writeCharacteristic(ch);
        } catch (SecurityException e) {
            new LogException(e);
            return false;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                GlobalVar.BLE_DisConnected = false;
                GlobalVar.ble_State = "Connected";
                LogShow.Log_Show("BluetoothLeService", "connected " + mAddress);
                // Discovery starts only once the link is connected; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogShow.Log_Show("BluetoothLeService", "disconnected " + mAddress);
                // Only the current GATT ends the session, so a late disconnect from a link already
                // replaced leaves the newer connection alone.
                if (gatt == mBluetoothGatt)
                    close();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic ch = getCharacteristic(UUID_Pair_Service, UUID_Pair_Characteristic);
            // A failed discovery, or a device without the lock's characteristic, is dropped
            // through PureControl, and no session starts.
            if (status != BluetoothGatt.GATT_SUCCESS || ch == null) {
                PureControl.getInstance(BluetoothLeService.this).OnDisconnectClick("No service");
                return;
            }
            // setCharacteristicNotification enables delivery on the phone only; the CCCD write
            // with ENABLE_NOTIFICATION_VALUE makes the lock send notifications.
            gatt.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor cccd = ch.getDescriptor(UUID_CCCD);
            if (cccd != null) {
                if (Build.VERSION.SDK_INT >= 33)
                    gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                else {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(cccd);
                }
            }
            // The session starts right after the CCCD write is issued, without waiting for
            // onDescriptorWrite.
            GlobalVar.ble_State = "Ready";
            PureControl.getInstance(BluetoothLeService.this).StartSession(BluetoothLeService.this, ble_Comm, advertise_str);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // From API 33 the value comes apart from the characteristic; UpdateBLE_Status reads it there.
            characteristic.setValue(value);
            // Hands off to the two-argument overload, so notifications on every API level go
            // through the same handler.
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                BLE_UpdateData.UpdateBLE_Status(characteristic, gatt, ble_Comm, commTag, mBluetoothAdapter, pairingTag,
                        BluetoothLeService.this, advertise_str, BluetoothLeService.this);
            } catch (Exception e) {
                // Any exception from the handler is logged here, so it does not leave the GATT
                // callback.
                new LogException(e);
            }
        }
    };
}
