/*
 * Maintains telephony users and their router numbers through two DAOs. updateVoipByUserId writes
 * one phone number to two places, the user's internal number and the prefix number of that user's
 * router number, saving each. createCctUserInGroup builds and saves a new user from a name and
 * number and returns its id. Under the class-level @Transactional, each call's saves happen in one
 * transaction.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs in the caller's transaction.
 */
@Slf4j
@Service
@Transactional
public class CctUserServiceImpl implements CctUserService {

    private final CctUserDao cctUserDao;

    private final CctRouterNumberDao cctRouterNumberDao;

    public CctUserServiceImpl(CctUserDao cctUserDao, CctRouterNumberDao cctRouterNumberDao) {
        this.cctUserDao = cctUserDao;
        this.cctRouterNumberDao = cctRouterNumberDao;
    }

    /**
     * Throws NoRecordException when the user does not exist. A user with no router number gets
     * none.
     */
    @Override
    public void updateVoipByUserId(Integer userId, VoipJson voipJson) {
        CctUsers user = cctUserDao.loadById(userId);
        user.setInternalnumber(voipJson.getPhoneNumber());
        // Saved before the router number is looked up, so the user is updated even when no router
        // number exists.
        cctUserDao.saveCctUser(user);

        // Null means the user has no router number, and only the user record changes.
        CctRoutersNumber number = cctRouterNumberDao.findByUserId(userId);
        if (number != null) {
            number.setPrefixnum(voipJson.getPhoneNumber());
            cctRouterNumberDao.saveCctRouterNumber(number);
        }
    }

    /**
     * The group is only named in the log: no table holds telephony groups.
     */
    @Override
    public Integer createCctUserInGroup(int serverId, String name, String userId, String groupName) {
        CctUsers user = new CctUsers();
        user.setName(name);
        // The SIP client's user ID string becomes the internal number as given.
        user.setInternalnumber(userId);
        cctUserDao.saveCctUser(user);
        log.info("Telephony user {} ({}) created in group {} of SIP server {}", user.getId(), userId, groupName, serverId);
        // Read after saveCctUser, so the returned id is whatever the save has left on the object;
        // name and internal number are the only fields set here.
        return user.getId();
    }
}
