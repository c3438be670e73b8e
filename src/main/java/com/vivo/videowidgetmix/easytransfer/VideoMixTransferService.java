/*
 * Exposes EasyTransferService as this app's service, adding no behavior of its own.
 */
package com.vivo.videowidgetmix.easytransfer;

import com.vivo.easytransfer.service.EasyTransferService;

public class VideoMixTransferService extends EasyTransferService {
}
