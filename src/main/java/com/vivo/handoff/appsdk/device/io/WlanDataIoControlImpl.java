/*
 * Carries one app's data over a WLAN link owned by a ConnectBaseDeviceControl, acting as both the
 * link's connection callback and its read callback. onDeviceConnected stores the peer and starts
 * or awaits the WLAN link. onConnected then fetches the I/O channel and registers for reads. Each
 * send wraps a MsgBeanBytes behind an 8-byte header and writes it through that channel. Incoming
 * data is unpacked from a TLV section, filtered by appId and message type 200 or 204, and handed
 * to one SmallDataReadCallback. Connection state is kept in connectState and replayed to a
 * WlanConnectAdapter that may be attached before or after the link comes up.
 */
package com.vivo.handoff.appsdk.device.io;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.vivo.handoff.appsdk.control.AppDataControl;
import com.vivo.handoff.appsdk.entity.ReadResult;
import com.vivo.handoff.appsdk.entity.SendResult;
import com.vivo.handoff.appsdk.listener.SmallDataReadCallback;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.ble.entity.HandOffConnectInfo;
import com.vivo.handoff.connectbase.connect.device.io.IWlanIoControl;
import com.vivo.handoff.connectbase.connect.device.wlan.IWlanConnect;
import com.vivo.handoff.linksocket.tcpudp.TLVUtils;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.service.aidl.HandoffMsg;
import com.vivo.handoff.service.aidl.MsgBeanBytes;
import com.vivo.handoff.util.ParcelUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import app.log.Logger;
import device.props.SystemPropertyUtil;

public class WlanDataIoControlImpl extends AppDataControl implements IWlanConnect.WlanConnectCallBack, IWlanIoControl.ReadCallBack {

    public static final String TAG = "Wlan_DataIoControlImpl";
    /**
     * Incoming messages whose appId differs from this one are dropped in onReadMessage, and every
     * outgoing message is stamped with it.
     */
    public final String appId;
    public ConnectBaseDeviceControl deviceControl;
    /**
     * Set only in onConnected and cleared on failure, disconnect and release; while null every
     * send path returns 30019.
     */
    public IWlanIoControl wlanIoControl;
    public SmallDataReadCallback readCallback;
    /**
     * Source of the deviceId used for outgoing messages; when null, sends report 30007 without
     * touching the channel.
     */
    public HandoffDevice connectedDevice;
    /**
     * Adapter told about connection changes; notifyConnectCallback drops it after a failed or
     * disconnected report, so it must be set again for the next link.
     */
    public WlanConnectAdapter connectCallback;
    @ConnectStatus
    public int connectState = ConnectStatus.STATE_IDLE;
    public HandOffConnectInfo connectInfo;
    /**
     * Holds the isClient flag from the last onConnected so it can be replayed to a later adapter.
     */
    public boolean connectFlag;

    public WlanDataIoControlImpl(String appId, ConnectBaseDeviceControl deviceControl) {
        this.appId = appId;
        this.deviceControl = deviceControl;
    }

    @Override
    public void setReadListener(SmallDataReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    @Override
    public SendResult sendBytes(byte[] bs) {
        HandoffMsg msg = new HandoffMsg();
        msg.version = 1;
        msg.subVersion = 1;
        msg.type = 1;
        msg.msgBytes = bs;
        return sendMsgOfType(204, msg);
    }

    @Override
    public SendResult sendHandOffMessage(HandoffMsg msg) {
        return sendMsgOfType(200, msg);
    }

    @Override
    public SendResult sendString(String msg) {
        return sendStringMsg(200, msg);
    }

    @Override
    public void onDeviceConnected(HandoffDevice device) {
        // The peer is kept first so that sends can resolve its deviceId as soon as the WLAN
        // channel exists.
        logInfo("onDeviceConnected HandOffDevice.dd:%s--->", device == null ? "null" : device.deviceId);
        this.connectedDevice = device;
        // On a pad this side asks deviceControl to connect WLAN with itself as the callback;
        // otherwise it only registers as the callback on the existing WLAN connection and waits
        // for onConnected.
        if (SystemPropertyUtil.IS_PAD) {
            logInfo("onDeviceConnected IS_PAD connectWlan dd:%s", deviceControl.getConnectedDeviceId());
            deviceControl.connectWlan(this);
        } else {
            logInfo("onDeviceConnected not IS_PAD setWlanConnectCallBack dd:%s", deviceControl.getConnectedDeviceId());
            deviceControl.getWlanConnect().setWlanConnectCallBack(this);
        }
    }

    @Override
    public void onConnected(HandOffConnectInfo connectInfo, boolean isClient) {
        // The channel is fetched at connect time rather than in the constructor, so it always
        // belongs to the current link.
        wlanIoControl = deviceControl.getWlanIoControl();
        this.connectInfo = connectInfo;
        connectFlag = isClient;
        connectState = ConnectStatus.STATE_CONNECTED;
        if (wlanIoControl != null) {
            logInfo("onConnected connectInfo:%s addReadCallBack", connectInfo);
            wlanIoControl.addReadCallBack(this);
        } else {
            logInfo("onConnected connectInfo:%s iWlanIoControl is null", connectInfo);
        }
        // Passes the field connectCallback, so an adapter set earlier hears about the connection
        // now, and one set later gets it replayed by setConnectCallback.
        notifyConnectCallback(connectCallback, this.connectInfo,connectFlag);
    }

    @Override
    public void onConnectedFailed(HandOffConnectInfo connectInfo) {
        this.connectInfo = connectInfo;
        wlanIoControl = null;
        connectState = ConnectStatus.STATE_FAILED;
        notifyConnectCallback(connectCallback, this.connectInfo, connectFlag);
    }

    @Override
    public void onDisconnected(HandOffConnectInfo connectInfo) {
        wlanIoControl = null;
        this.connectInfo = connectInfo;
        connectState = ConnectStatus.STATE_DISCONNECTED;
        notifyConnectCallback(connectCallback, this.connectInfo, connectFlag);
    }

    @Override
    public void onDeviceDisconnected() {
        logInfo("onDeviceDisconnected --->");
        this.connectedDevice = null;
        // Dropping the peer also tears down the WLAN link; onDisconnected is then expected through
        // the callback.
        deviceControl.disConnectWlan();
    }

    @Override
    public void onReadBytesData(byte[] bytes, String deviceId, String appId, long payloadId) {
        logInfo("IOCONTRL WlanDataIoControlImpl onReadBytesData appId:%s dd:%s payloadId:%s bs.hashCode:%s",
                appId, deviceId, payloadId, bytes == null ? "null" : Arrays.hashCode(bytes));
        // Unlike onReadMessage, this path does no appId check and dispatches every non-null buffer
        // with a ReadResult code of 0.
        super.onReadBytesData(bytes, deviceId, appId, payloadId);
        ReadResult readResult = new ReadResult(deviceId, appId, 0);
        if (bytes != null) {
            dispatchReadBytes(readResult, bytes);
        }
    }

    @Override
    public void onReadMessage(String appId, String deviceId, int msgType, String msg, HandoffMsg msgBean, byte[] bytes) {
        logInfo("IOCONTRL WlanDataIoControlImpl onReadMessage appId:%s dd:%s msgType:%s msg:%s handoffMsg:%s bs.hashCode:%s",
                appId, deviceId, msgType, msg, msgBean, bytes == null ? "null" : Arrays.hashCode(bytes));
        // Only type 200 (strings and HandoffMsg) and type 204 (byte payloads) are accepted for
        // this appId; anything else is logged and dropped.
        if (this.appId.equals(appId) && (msgType == 200 || msgType == 204)) {
            ReadResult readResult = new ReadResult(deviceId, appId, 0);
            // A non-empty string wins over msgBean. For type 204 the explicit bytes argument is
            // preferred, but msgBean.msgBytes must still be non-null to dispatch at all.
            if (!TextUtils.isEmpty(msg)) {
                logInfo("onReadMessageData dispatchOnReadMessage--->");
                dispatchReadMessage(readResult, msg);
            } else if (msgBean != null) {
                if (msgType == 204 && msgBean.msgBytes != null) {
                    logInfo("onReadMessageData dispatchOnReadBytes--->");
                    dispatchReadBytes(readResult, bytes != null ? bytes : msgBean.msgBytes);
                } else if (msgType == 200) {
                    logInfo("onReadMessageData dispatchOnReadHandoffMsg--->");
                    dispatchReadHandoffMsg(readResult, msgBean);
                }
            }
        } else {
            logInfo("not is myself appId or msgType, ignore");
        }
    }


    @Override
    public void onReadBytes(byte[] bs, String deviceId, String appId, long payloadId) {
        logInfo("onReadBytes dd:%s appId:%s payloadId:%s bs.hashCode:%s",
                deviceId, appId, payloadId, bs == null ? "null" : Arrays.hashCode(bs));
        // Incoming buffers are framed messages; a null parse result, whether from bad framing or
        // an unpack error, drops the buffer after logging.
        MsgBeanBytes msgBeanBytes = parseMsgBean(bs);
        if (msgBeanBytes != null) {
            logInfo("onReadBytes dispatch onReadMessageData dd:%s appId:%s payloadId:%s", deviceId, appId, payloadId);
            // bytes is passed as null, so a type 204 payload is taken from the unpacked
            // HandoffMsg's msgBytes.
            onReadMessage(appId, deviceId, msgBeanBytes.msgType, msgBeanBytes.message, msgBeanBytes.handoffMsg, null);
        } else {
            logInfo("onReadBytes transferBytes2MsgBean MsgBeanBytes is null");
        }
    }

    @Nullable
    public final MsgBeanBytes parseMsgBean(byte[] bs) {
        // Reads one TLV section and unpacks its value bytes with ParcelUtil. Exceptions are
        // printed and turned into null, so callers only need a null check.
        if (bs != null) {
            try {
                TLVUtils.TLVSection tlv = TLVUtils.getTVLSection(bs);
                if (tlv != null && tlv.valueBytes != null) {
                    return ParcelUtil.unpackMsg(tlv.valueBytes);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void release() {
        this.readCallback = null;
        this.connectedDevice = null;
        this.connectCallback = null;
        this.wlanIoControl = null;
        // The null check makes a second release skip the WLAN teardown; disconnectWlan runs before
        // releaseWlan.
        if(this.deviceControl != null){
            this.deviceControl.disConnectWlan();
            this.deviceControl.releaseWlan();
            this.deviceControl = null;
        }
    }

    /**
     * Writes bytes unframed, with no header or MsgBeanBytes wrapper. It returns 0 when writeBytes
     * returns non-null, -100 when it returns null, and 30019 when no channel exists.
     */
    public final int writeRawBytes(String appId, byte[] bytes) {
        int result;
        if (wlanIoControl != null) {
            if (wlanIoControl.writeBytes(bytes, appId, null) != null) {
                result = 0;
            } else {
                result = -100;
            }
            return result;
        }
        logInfo("writeBytes IWlanIoControl is null");
        return 30019;
    }

    public final SendResult sendMsgOfType(int msgType, HandoffMsg msg) {
        // deviceId falls back to "" so the SendResult can always be built, even when the request
        // fails validation.
        SendResult sendResult = new SendResult(connectedDevice == null ? "" : connectedDevice.deviceId, appId);
        try {
            // Missing peer, empty appId or empty peer deviceId are rejected with 30007 before any
            // packing; exceptions during sending yield 30014.
            if (connectedDevice == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(connectedDevice.deviceId)) {
                sendResult.setSendResult(30007);
            } else {
                int result = sendSingleMsg(appId, connectedDevice.deviceId, msgType, null, msg);
                sendResult.setSendResult(result);
            }
        } catch (Exception e) {
            sendResult.setSendResult(30014);
            e.printStackTrace();
        }
        logInfo("WlanDataIoControlImpl sendHandOffMessage msgType:%s msg:%s sendResult:%s--->", msgType, msg, sendResult);
        return sendResult;
    }

    /**
     * Sends the raw bytes through writeRawBytes and maps validation failure to 30007 and
     * exceptions to 30006.
     */
    public final SendResult sendBytesMsg(byte[] bs) {
        if (connectedDevice != null) {
            String deviceId = connectedDevice.deviceId;
            SendResult sendResult = new SendResult(deviceId, appId);
            try {
                if (connectedDevice == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(connectedDevice.deviceId)) {
                    sendResult.setSendResult(30007);
                } else {
                    int resultCode = writeRawBytes(appId, bs);
                    logInfo("WlanDataIoControlImpl sendBytes appId:%s bs.hashCode:%s resultCode:%s", appId, bs == null ? "null" : Arrays.hashCode(bs), resultCode);
                    sendResult.setSendResult(resultCode);
                }
            } catch (Exception e) {
                sendResult.setSendResult(30006);
                e.printStackTrace();
            }
            return sendResult;
        }
        logInfo("sendBytes mConnectedDevice = null");
        SendResult sendResult = new SendResult("", appId);
        sendResult.setSendResult(30007);
        return sendResult;
    }

    /**
     * Sends a plain string under the given type with a null HandoffMsg. The error codes are the
     * same as in sendBytesMsg: 30007 for validation and 30006 for exceptions.
     */
    public final SendResult sendStringMsg(int msgType, String msgStr) {
        if (connectedDevice != null) {
            String deviceId = connectedDevice.deviceId;
            SendResult sendResult = new SendResult(deviceId, appId);
            try {
                if (connectedDevice == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(connectedDevice.deviceId)) {
                    sendResult.setSendResult(30007);
                } else {
                    int result = sendSingleMsg(appId, connectedDevice.deviceId, msgType, msgStr, null);
                    logInfo("WlanDataIoControlImpl sendSingleMsg appId:%s dd:%s msgType:%s msg:%s resultCode:%s",
                            appId, connectedDevice.deviceId, msgType, msgStr, result);
                    sendResult.setSendResult(result);
                }
            } catch (Exception e) {
                sendResult.setSendResult(30006);
                e.printStackTrace();
            }
            return sendResult;
        }
        logInfo("WlanDataIoControlImpl sendString mConnectedDevice = null");
        SendResult sendResult = new SendResult("", appId);
        sendResult.setSendResult(30007);
        return sendResult;
    }

    /**
     * Packs the message, then writes it through the current channel. A packing failure returns the
     * same 30019 as a missing channel, so callers can't tell the two apart.
     */
    public final int sendSingleMsg(String srcAppId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg) {
        int result;
        if (wlanIoControl != null) {
            byte[] bs = packMsgBytes(msgType, msg, srcAppId, deviceId, handoffMsg);
            if (bs != null) {
                if (wlanIoControl.writeBytes(bs, srcAppId, null) != null) {
                    result = 0;
                } else {
                    result = -100;
                }
                logInfo("sendSingleMsg writeBytes.hashCode:%s result:%s", Arrays.hashCode(bs), result);
                return result;
            } else {
                logInfo("sendSingleMsg transferHandOffMsg2Bytes result writeBytes is null");
            }
        } else {
            logInfo("sendSingleMsg IWlanIoControl is null");
        }
        return 30019;
    }

    @Nullable
    public final byte[] packMsgBytes(int msgType, String msg, String appId, String deviceId, HandoffMsg handoffMsg) {
        try {
            MsgBeanBytes msgBeanBytes = new MsgBeanBytes(msgType, deviceId, appId, msg, handoffMsg);
            byte[] bytes = ParcelUtil.pack(msgBeanBytes);
            if (bytes != null) {
                return packHeader(msgType, bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Prepends an 8-byte little-endian header: msgType, then payload length.
    public final byte[] packHeader(int msgType, byte[] bytes) {
        // Example: msgType 204 with a 300-byte payload gives a 308-byte array starting CC 00 00 00
        // 2C 01 00 00, then the payload at offset 8.
        int length = bytes.length;
        byte[] dstBytes = new byte[length + 8];
        dstBytes[0] = (byte) (msgType & 0xFF);
        dstBytes[1] = (byte) ((msgType >> 8) & 0xFF);
        dstBytes[2] = (byte) ((msgType >> 16) & 0xFF);
        dstBytes[3] = (byte) ((msgType >> 24) & 0xFF);
        dstBytes[4] = (byte) (length & 0xFF);
        dstBytes[5] = (byte) ((length >> 8) & 0xFF);
        dstBytes[6] = (byte) ((length >> 16) & 0xFF);
        dstBytes[7] = (byte) ((length >> 24) & 0xFF);
        System.arraycopy(bytes, 0, dstBytes, 8, length);
        return dstBytes;
    }

    /**
     * The adapter gets its back-reference before notification, so onConnectionReady receives this
     * instance. If the link is already up, the adapter hears onConnected immediately.
     */
    public void setConnectCallback(WlanConnectAdapter connectCallback) {
        this.connectCallback = connectCallback;
        if (this.connectCallback != null) {
            this.connectCallback.setIoControl(this);
        }
        notifyConnectCallback(connectCallback, connectInfo, connectFlag);
    }

    /**
     * The dispatch helpers do nothing when no read listener is set and catch listener exceptions,
     * so a failing listener can't break the WLAN read thread.
     */
    public final void dispatchReadHandoffMsg(ReadResult readResult, HandoffMsg msg) {
        if (readCallback != null) {
            try {
                readCallback.onReadHandoffMsg(readResult, msg);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public final void dispatchReadMessage(ReadResult readResult, String msg) {
        if (readCallback != null) {
            try {
                readCallback.onReadMessage(readResult, msg);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public final void dispatchReadBytes(ReadResult readResult, byte[] bs) {
        if (readCallback != null) {
            try {
                readCallback.onReadBytes(readResult, bs);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    // Replays the latest connection state to the adapter; failed and disconnected states clear it afterwards.
    public final void notifyConnectCallback(IWlanConnect.WlanConnectCallBack callback,
                                       HandOffConnectInfo connectInfo,boolean isClient) {
        if (callback != null) {
            try {
                // Only CONNECTED survives notification and is replayed to each new adapter. IDLE
                // triggers nothing.
                switch (connectState) {
                    case ConnectStatus.STATE_CONNECTED:
                        connectCallback.onConnected(connectInfo,isClient);
                        break;
                    case ConnectStatus.STATE_FAILED:
                        connectCallback.onConnectedFailed(connectInfo);
                        connectCallback = null;
                        this.connectInfo = null;
                        connectState = ConnectStatus.STATE_IDLE;
                        break;
                    case ConnectStatus.STATE_DISCONNECTED:
                        connectCallback.onDisconnected(connectInfo);
                        connectCallback = null;
                        this.connectInfo = null;
                        connectState = ConnectStatus.STATE_IDLE;
                        break;
                    default:
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Source-retained int marker for connectState; it only documents the allowed values and has no
     * runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectStatus {
        int STATE_IDLE = 0;
        int STATE_CONNECTED = 1;
        int STATE_FAILED = 2;
        int STATE_DISCONNECTED = 3;
    }

    /**
     * Turns WLAN callbacks into name/description events for subclasses. onConnected hands over the
     * ioControl set by setConnectCallback.
     */
    public static abstract class WlanConnectAdapter implements IWlanConnect.WlanConnectCallBack {

        public final String name;
        public final String description;
        public WlanDataIoControlImpl ioControl;

        public WlanConnectAdapter(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public void onConnected(HandOffConnectInfo connectInfo,boolean isClient) {
            onConnectionReady(name, description, ioControl);
        }

        @Override
        public void onConnectedFailed(HandOffConnectInfo connectInfo) {
            onConnectionFailed(name, description);
        }

        @Override
        public void onDisconnected(HandOffConnectInfo connectInfo) {

        }

        public void setIoControl(WlanDataIoControlImpl ioControl) {
            this.ioControl = ioControl;
        }

        /**
         * Called with the owning WlanDataIoControlImpl, which is ready for sending at that point.
         */
        public abstract void onConnectionReady(String name, String description, IDataIoControl ioControl);

        public abstract void onConnectionFailed(String name, String description);
    }

    public final void logInfo(String format, Object... objects) {
        // Every message goes through Logger.error under a fixed tag equal to TAG. A format string
        // that doesn't match its arguments throws from String.format.
        Logger.error("Wlan_DataIoControlImpl", String.format(format, objects));
    }

}
