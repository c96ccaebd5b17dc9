/*
 * Passes the router name and main flag straight to CctRouterDao.createOrGetByName and hands back
 * the id it returns; the class-level @Transactional joins an open transaction or starts one.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.orm.dao.telephony.CctRouterDao;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs in the caller's transaction.
 */
@Service
@Transactional
public class CctRouterServiceImpl implements CctRouterService {

    private final CctRouterDao cctRouterDao;

    public CctRouterServiceImpl(CctRouterDao cctRouterDao) {
        this.cctRouterDao = cctRouterDao;
    }

    @Override
    public Integer createOrGetRouterByName(String name, boolean main) {
        return cctRouterDao.createOrGetByName(name, main);
    }
}
