// Stand-in for the easemob chat SDK: told when the chat connection is made or lost.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
