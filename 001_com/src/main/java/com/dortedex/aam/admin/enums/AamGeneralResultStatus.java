package com.dortedex.aam.admin.enums;

/**
 * Each constant has a fixed integer code: OK is 0, ERROR is 1, DISABLED is 2 and UNKNOWN is -1.
 */
public enum AamGeneralResultStatus implements AamResultStatus {
	/** unknown status - indicate some error, that cannot be categorized*/
	UNKNOWN(-1),
	/** request ok */
	OK(0),
	/** general error occurred. See error description for details */
	ERROR(1),
	/** request target is disabled */
	DISABLED(2);
	
	private final int code;	

	private AamGeneralResultStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
}
