/*
 * Converts between Message objects and flat ProcessData fields in both directions, and builds
 * error responses. Outgoing, the message's subclass decides which extra fields are filled, and the
 * sub data is packed to JSON together with its class name. Incoming, the type picks a builder and
 * that class name is used to unpack the sub data again, so both ends must know the same sub data
 * classes.
 */
package com.vivo.vsync.sdk.util;

import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.channel.ProcessData;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.channel.task.PackUtil;
import com.vivo.vsync.sdk.data.Message;
import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;

/**
 * Turns Messages into the ProcessData that travels the link and back.
 */
public class MessageUtil {

    public static ProcessData transferToProcessData(Message message) {
        ProcessData processData = new ProcessData();
        processData.type = message.getType();
        processData.seqId = message.getSeqId();
        processData.action = message.getAction();
        processData.dataParams = message.getDataParams();
        // The send listener travels with the ProcessData but transferToMessage does not read it
        // back.
        processData.messageSendListener = message.getMessageSendListener();
        // Only a Response carries a result code; other types leave code at its default.
        if (message instanceof Response) {
            processData.code = ((Response) message).getCode();
        }
        // Origin ids are copied only from a Request that has origin info; for other messages they
        // stay unset, and the receiver builds its RemoteInfo from whatever the fields hold.
        if (message instanceof Request && ((Request) message).getOriginInfo() != null) {
            RemoteInfo origin = ((Request) message).getOriginInfo();
            processData.originDeviceId = origin.getDeviceId();
            processData.originServiceId = origin.getServiceId();
        }
        // className comes from getObjectName(), which the IParcelData types here return as their
        // class name; transferToMessage hands it with the JSON to PackUtil.fromJson.
        if (message.getSubData() != null) {
            processData.className = message.getSubData().getObjectName();
            processData.subData = PackUtil.toJson(message.getSubData());
        }
        return processData;
    }

    /**
     * The received message, its remoteInfo naming the sender. Returns null for a type that is no
     * Message, and throws when the sub data's class is not here.
     */
    public static Message transferToMessage(ProcessData processData) throws ReflectiveOperationException {
        // One RemoteInfo built from the origin fields names the sender for every type; a Request
        // also gets it as its origin info.
        RemoteInfo origin = new RemoteInfo();
        origin.setDeviceId(processData.originDeviceId);
        origin.setServiceId(processData.originServiceId);
        Message message;
        switch (processData.type) {
            case Message.TYPE_REQUEST:
                message = new Request.Builder().action(processData.action).remoteInfo(origin)
                        .originRemoteInfo(origin).dataParams(processData.dataParams)
                        .subData(PackUtil.fromJson(processData.className, processData.subData))
                        .build();
                break;
            case Message.TYPE_RESPONSE:
                message = new Response.Builder().code(processData.code).action(processData.action)
                        .remoteInfo(origin).dataParams(processData.dataParams)
                        .subData(PackUtil.fromJson(processData.className, processData.subData))
                        .build();
                break;
            case Message.TYPE_NOTIFICATION:
                message = new Notification.Builder().action(processData.action).remoteInfo(origin)
                        .dataParams(processData.dataParams)
                        .subData(PackUtil.fromJson(processData.className, processData.subData))
                        .build();
                break;
            default:
                // An unknown type yields null before any sub data is unpacked, so callers must
                // check for null.
                return null;
        }
        // The builders get no seqId here, so it is set afterwards; this keeps a Response matched
        // to its Request.
        message.setSeqId(processData.seqId);
        return message;
    }

    /**
     * The Response that stands for a failed request: same seqId and action, the error's code.
     */
    public static Response responseError(Request request, ErrorCode errorCode) {
        // Only code, action, seqId and remote info are set; the request's dataParams and sub data
        // are not carried over.
        return new Response.Builder().code(errorCode.getCode()).action(request.getAction())
                .seqId(request.getSeqId()).remoteInfo(request.getRemoteInfo()).build();
    }
}
