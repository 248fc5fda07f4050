package jp.cyriria.sdk.unity.services;

/**
 * A piece of work a Unity bridge hands to Service.callInThread or callInUiThread.
 */
public interface ServiceCommand {

    void execute();
}
