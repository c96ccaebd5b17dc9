package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AsyncJobBase;

import lombok.ToString;

/**
 * Extends properties from {@link AsyncJobBase}.
 */
@ToString(callSuper = true)
public class AsyncJob extends AsyncJobBase {
}
