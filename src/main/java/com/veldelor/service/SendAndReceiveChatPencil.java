package com.veldelor.service;

/**
 * The whiteboard pen's own connection. The app only keeps a slot for it
 * (UserInfoApplication.sendPencilChat); the pen frames come through SendAndReceiveChat.
 */
public class SendAndReceiveChatPencil {
}
