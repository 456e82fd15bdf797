// Stand-in for the platform's business exception.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(String message) {
        super(new ErrorCode("###", message));
    }
}
