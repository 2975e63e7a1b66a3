// Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which no registry
// serves. It holds only what BattleMap.sendSms calls, so the code compiles; the phone supplies the
// real one.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
