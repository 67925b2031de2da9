// Stand-in for a Bluetooth LE lock (a device): advertises through Robolectric's LE scanner
// shadow and answers the app's GATT writes through its GATT shadow, with LockCore behind.
package standin.lock;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ParseAdvertise;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;

/**
 * The lock's radio. Commands arrive as write-without-response packets and are whole once
 * [0x80][ver][cls][sub][len] and len data bytes are in; each reply goes back as the frame
 * [0xA2][N][status][cls][sub][len][data] (N counts the bytes after it) in notifications of at
 * most 20 bytes, posted to the main looper.
 */
public class BleLock {

    public final LockCore core;
    public final String mac;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /** The signal strength (dBm) the phone's scans see, near or far: set it, then advertise(). */
    public int rssi = -50;
    private boolean advertisedPairing;
    private ScanResult advert;
    /** A silent lock takes the app's writes and answers nothing. */
    public boolean silent = false;
    /** The GATT link of the app, while connected. */
    public BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    public BleLock(LockCore core, String mac) {
        this.core = core;
        this.mac = mac;
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadow.extract(app);
        shadowApp.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        device = ShadowBluetoothDevice.newInstance(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    /**
     * The lock is in range: the app's scans see it (in pairing mode or not, as LockCore says).
     * Its new advert replaces its earlier one, which the scanner shadow would otherwise keep.
     */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        results.remove(advert);
        advert = new ScanResult(device, ScanRecord.parseFromBytes(record()), rssi, SystemClock.elapsedRealtimeNanos());
        scanner.addScanResult(advert);
    }

    private byte[] record() {
        advertisedPairing = core.pairingMode;
        int flags = (core.pairingMode ? 1 : 0) | (core.deadbolt ? 2 : 0);
        int id = ParseAdvertise.COMPANY_ID;
        return new byte[]{2, 0x01, 0x06, 6, (byte) 0xFF, (byte) id, (byte) (id >> 8), core.DID[0], core.DID[1], (byte) flags};
    }

    private void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        incoming = new ByteArrayOutputStream();
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_Pair_Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BluetoothLeService.UUID_Pair_Characteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(ch);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        appCallback = app;
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED && g == gatt)
                    gatt = null;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(g, c, shadowGatt.getLatestWrittenBytes());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(mac);
            }
        });
    }

    private void receive(final BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] packet) {
        if (packet == null)
            return;
        incoming.write(packet, 0, packet.length);
        byte[] cmd = incoming.toByteArray();
        if (cmd.length < 5 || cmd.length < 5 + (cmd[4] & 0xFF))
            return;
        incoming = new ByteArrayOutputStream();
        if (silent)
            return;
        LockCore.Reply reply = core.handle(cmd[2] & 0xFF, cmd[3] & 0xFF, Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xFF)));
        if (core.pairingMode != advertisedPairing)
            advertise();
        byte[] frame = new byte[6 + reply.data.length];
        frame[0] = (byte) 0xA2;
        frame[1] = (byte) (frame.length - 2);
        frame[2] = (byte) reply.status;
        frame[3] = (byte) reply.cls;
        frame[4] = (byte) reply.sub;
        frame[5] = (byte) reply.data.length;
        System.arraycopy(reply.data, 0, frame, 6, reply.data.length);
        for (int at = 0; at < frame.length; at += 20) {
            final byte[] part = Arrays.copyOfRange(frame, at, Math.min(frame.length, at + 20));
            // Android's own stack calls the app's onCharacteristicChanged from a binder thread
            // unless the app gave connectGatt a Handler; here every 20-byte part is posted to the
            // main looper instead, so a test sees a reply only after it idles that looper, and
            // parts still queued when the link has ended or been replaced are dropped rather than
            // delivered.
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == g && appCallback != null)
                        appCallback.onCharacteristicChanged(g, c, part);
                }
            });
        }
    }

    /** The lock ends the link (out of range, power off). */
    public void drop() {
        if (gatt != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.notifyDisconnection(mac);
        }
    }
}
