/*
 * Checked exception that only carries a message, so callers must catch or declare it.
 */
package kd.imc.rim.common.message.exception;

/**
 * 业务提示异常，消息直接展示给用户
 */
public class MsgException extends Exception {

    public MsgException(String message) {
        super(message);
    }
}
