/*
 * Saves a display text as a new aam_text_source row through the DAO it is given, and returns the
 * entity so the caller can link it. Empty input leaves the database untouched.
 */
package com.dortedex.aam.admin.util.visualprofile;

import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;

/**
 * Custom texts that a source shows on displays (aam_text_source).
 */
public final class TextSourceUtil {

    private TextSourceUtil() {
    }

    /**
     * Stores the text and returns its row; without a text (null or blank) nothing is stored and
     * null is returned.
     */
    public static AamTextSource createTextSource(String text, AamTextSourceDao aamTextSourceDao) {
        if (text == null || text.isBlank()) {
            return null;
        }
        AamTextSource aamTextSource = new AamTextSource();
        aamTextSource.setText(text);
        aamTextSourceDao.save(aamTextSource);
        return aamTextSource;
    }
}
