// Stand-in for the WMA (JSR 120) API, which no registry serves: only what the client calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
