// Stand-in for the Xiaomi push SDK: result of a push command (registration, alias, topic).
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
}
