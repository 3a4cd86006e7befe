// Stand-in for the WMA (JSR 120) API, which no registry serves: only what the client calls.
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
