/*
 * Static helpers for temporary objects. createAamTemporary writes an aam_temporary marker for an
 * object, filled from the private leader site, the signed-in user and the running node.
 * isTemporarySource tells whether a source carries any such marker, while zones are judged by
 * their type alone, since no markers are kept for them.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamTemporary;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Markers (aam_temporary) of objects made for a single use, which the engine cleans up.
 */
public final class AamTemporaryUtil {

    /**
     * Zone types of audio sessions; such zones exist only for the session.
     */
    private static final List<NetspkEAamZoneType> TEMPORARY_ZONE_TYPES =
            List.of(NetspkEAamZoneType.WEB_AUDIO_SESSION, NetspkEAamZoneType.WEB_LISTEN_SESSION);

    /**
     * Private so the helper cannot be instantiated.
     */
    private AamTemporaryUtil() {
    }

    /**
     * Marks the object as temporary, on behalf of the private leader site, the signed-in user (when
     * it has an aam_user row) and the running node.
     */
    public static void createAamTemporary(NetspkEAamTemporaryType type, Integer objectId, AamSiteDao aamSiteDao,
                                          AamTemporaryDao aamTemporaryDao, AamUserDao aamUserDao,
                                          DbItfActiveInstancesDao dbItfActiveInstancesDao) {
        AamTemporary aamTemporary = new AamTemporary();
        aamTemporary.setType(type.getCode());
        aamTemporary.setObjectid(objectId);
        // The site is always set; getPrivateLeaderSite must return a site, or this line fails
        // before anything is saved.
        aamTemporary.setSiteid(aamSiteDao.getPrivateLeaderSite().getId());
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication or no name the user is left unset, as it is when the name matches
        // no aam_user row.
        if (authentication != null && authentication.getName() != null) {
            aamUserDao.findByName(authentication.getName()).ifPresent(user -> aamTemporary.setUserid(user.getId()));
        }
        // The node is set only when an active instance is found; otherwise the marker is saved
        // without one.
        dbItfActiveInstancesDao.getActiveInstance().ifPresent(node -> aamTemporary.setNodeid(node.getId()));
        aamTemporaryDao.save(aamTemporary);
    }

    /**
     * True when the source carries a temporary marker (DEV_SOURCE or DEV_SOURCE_REF).
     */
    public static boolean isTemporarySource(AamDevSource aamDevSource, AamTemporaryDao aamTemporaryDao) {
        // A null source or one without an id has no marker rows to find, so it is not temporary.
        if (aamDevSource == null || aamDevSource.getId() == null) {
            return false;
        }
        // Each marker type is queried in turn until one has a row for the source id, so a
        // non-temporary source costs one query per type.
        for (NetspkEAamTemporaryType type : NetspkEAamTemporaryType.values()) {
            if (!aamTemporaryDao.listByTypeAndObjectId(type.getCode(), aamDevSource.getId()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the zone of an audio session (WEB_AUDIO_SESSION, WEB_LISTEN_SESSION), which exists
     * only for the session. Markers are kept for sources only, so the zone type decides.
     */
    public static boolean isZoneTemporary(AamZone zone, AamTemporaryDao aamTemporaryDao) {
        // A null zone is not temporary; the DAO argument is not read.
        return zone != null && TEMPORARY_ZONE_TYPES.contains(zone.getTypeEnum());
    }
}
