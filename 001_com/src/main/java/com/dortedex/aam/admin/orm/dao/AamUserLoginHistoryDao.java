package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUserLoginHistory;

/**
 * Sign-in and sign-out records (aam_user_login_history).
 */
public interface AamUserLoginHistoryDao {
    /**
     * Inserts the record; a null time takes the current time.
     */
    void save(AamUserLoginHistory aamUserLoginHistory);
}
