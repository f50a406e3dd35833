/*
 * Mutable event object keyed by an int message code fixed at construction. Every other field is
 * optional and set afterwards through setters: a receiver user id, the last message's text, date
 * string, type and sender id, a time zone difference and two boolean flags.
 */
package com.talnofen.vanilla.models;

public class MessageEvent {

    private int messageCode;
    private boolean optionalBool;
    private int receiverUserId;
    private String lastMessage;
    private String lastMessageDate;
    private int lastMessageType;
    /**
     * Kept as a String, unlike receiverUserId, which is an int.
     */
    private String lastMessageSenderUserId;
    private int timeZoneDifference;
    /**
     * Reads false until setNotifyTabs(true) is called.
     */
    private boolean notifyTabs;

    /**
     * The code is the only required value and has no setter, so an event cannot change its kind.
     * Unset ints read 0, strings null and booleans false.
     */
    public MessageEvent(int messageCode){
        super();
        this.messageCode = messageCode;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public boolean isOptionalBool() {
        return optionalBool;
    }

    public void setOptionalBool(boolean optionalBool) {
        this.optionalBool = optionalBool;
    }

    public int getReceiverUserId() {
        return receiverUserId;
    }

    public void setReceiverUserId(int receiverUserId) {
        this.receiverUserId = receiverUserId;
    }

    public int getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(int lastMessageType) {
        this.lastMessageType = lastMessageType;
    }


    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public String getLastMessageSenderUserId() {
        return lastMessageSenderUserId;
    }

    public void setLastMessageSenderUserId(String lastMessageSenderUserId) {
        this.lastMessageSenderUserId = lastMessageSenderUserId;
    }

    public int getTimeZoneDifference() {
        return timeZoneDifference;
    }

    public void setTimeZoneDifference(int timeZoneDifference) {
        this.timeZoneDifference = timeZoneDifference;
    }

    public boolean isNotifyTabs() {
        return notifyTabs;
    }

    public void setNotifyTabs(boolean notifyTabs) {
        this.notifyTabs = notifyTabs;
    }
}
