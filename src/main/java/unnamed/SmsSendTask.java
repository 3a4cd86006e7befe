/*
 * Runs as a timer task that sends one text message to the given number through the wireless
 * messaging API, then shows a message box for success or failure. Any exception while opening,
 * building or sending counts as failure, and an opened connection is closed whether or not the
 * send worked.
 */
package unnamed;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSendTask extends TimerTask {
    private final String number;
    private final String message;

    SmsSendTask(String number, String message) {
        this.number = number;
        this.message = message;
    }

    public void run() {
    	String td="";
    	String info="";
        String txt=message;
        boolean sent = false;
        MessageConnection conn = null;
        String url="sms://"+number;
        try {
                conn = (MessageConnection) Connector.open(url);
                TextMessage textmess=(TextMessage) conn.newMessage("text");
                textmess.setPayloadText(txt);
                textmess.setAddress(url);
                conn.send(textmess);
                sent = true;
        } catch (Exception e) {
        	sent = false;
        } finally {
                if (conn != null) {
                    try {
                        conn.close();
                        conn=null;
                    } catch (IOException ex) {
                        conn=null;
                    }
                }
        }
    	if(sent){
    	    MessageBox.showMessage("购买请求已提交，请在收到下发短信时立刻确认是否购买成功。");
    	}else{
     	    MessageBox.showMessage("短信发送失败,请稍候再试。");
    	}
    }
}
