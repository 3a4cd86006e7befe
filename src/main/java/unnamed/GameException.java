/*
 * Unchecked exception that only passes its detail message to RuntimeException.
 */
package unnamed;

public class GameException extends RuntimeException {

    /**
     * 构造一个带指定详细消息的新GameException
     *
     * @param message 详细消息
     */
    public GameException(String message) {
        super(message);
    }
}
