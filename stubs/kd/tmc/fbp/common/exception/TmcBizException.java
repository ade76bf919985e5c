/*
 * Small working replacement of the treasury base library's business exception: carries an error
 * code, its message shown to the user.
 */
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;

public class TmcBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TmcBizException(ErrorCode errorCode) {
		super(errorCode.getMessage());
	}
}
