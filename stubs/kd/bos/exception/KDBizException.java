// Stand-in for the host platform's business exception (not the platform's code).
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
