/*
 * Static queues of EntryData notices: a pending list whose head is the current notice, a history
 * of archived notices capped at twenty-one, and an archive of restored entries. archiveCurrent
 * moves the head into history and stamps it with the time, and restore moves one chosen history
 * entry into the archive. Counts are kept in separate counters next to the vectors.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

public class MessageLog {
    private static Vector messages = new Vector();
    private static int messageCount = 0;
    private static Vector history = new Vector();
    private static int historyCount = 0;
    private static Vector archive = new Vector();
    private static int archiveCount = 0;

    // 设置消息
    public static void setMessages(Vector v) {
        if (v == null) {
            return;
        }

        // The given vector is used directly, not copied, and the count is reset to its size.
        messages = v;
        messageCount = messages.size();
    }

    // 获取当前消息
    public static EntryData current() {
        if (messages == null || messages.size() <= 0) {
            return null;
        }

        return (EntryData)messages.elementAt(0);
    }

    // 获取消息数量
    public static int count() {
        return messageCount;
    }

    // 获取历史消息数量
    public static int historyCount() {
        return historyCount;
    }

    // 归档当前消息
    public static void archiveCurrent() {
        if (messages == null || messages.size() == 0 || history == null) {
            return;
        }

        // The oldest entry is dropped only when more than 20 entries are already held, before the
        // new one is added. So the history peaks at 21: size 21 drops to 20, then grows back to
        // 21.
        if (history.size() > 20) {
            --historyCount;
            history.removeElementAt(0);
        }

        EntryData notice = current();

        messages.removeElementAt(0);
        --messageCount;
        if (messageCount < 0) {
            messageCount = 0;
        }

        Calendar cal = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        // Builds "(Y-M-D H:MM:SS) ". The month gets +1 because Calendar months start at 0. Only
        // minutes and seconds are zero-padded.
        sb.append('(')
            .append(cal.get(1))
            .append('-')
            .append(cal.get(2) + 1)
            .append('-')
            .append(cal.get(5))
            .append(' ')
            .append(cal.get(11))
            .append(':')
            .append(TextUtil.formatTwoDigits(cal.get(12)))
            .append(':')
            .append(TextUtil.formatTwoDigits(cal.get(13)))
            .append(") ");
        notice.archivedAt = sb.toString();

        history.addElement(notice);
        ++historyCount;
    }

    // 恢复消息
    public static EntryData restore(int index) {
        // An out-of-range index and any exception during the move both return null.
        try {
            if (history == null || history.size() == 0 || archive == null
                    || index < 0 || index >= history.size()) {
                return null;
            }

            EntryData notice = (EntryData)history.elementAt(index);
            history.removeElementAt(index);
            --historyCount;
            if (historyCount < 0) {
                historyCount = 0;
            }

            archive.addElement(notice);
            ++archiveCount;
            return notice;
        } catch (Exception e) {
            return null;
        }
    }
}
