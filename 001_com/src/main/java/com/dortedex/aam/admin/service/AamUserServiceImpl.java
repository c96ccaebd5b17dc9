/*
 * Spring Security user lookup for password sign-in. loadUserByUsername reads the account through
 * SecUsersDao and collects the permissions of its roles through WebUserDao. It then returns a
 * Spring User built from the stored hash. The class keeps no state beyond the two injected DAOs.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.WebUserDao;

import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Accounts that sign in with a password (sec_users, not SIP clients'): the password is the bcrypt
 * hash, the authorities are ROLE_ + each permission of the user's roles. A user without a hash is
 * disabled.
 */
@Service
public class AamUserServiceImpl implements UserDetailsService {

    private static final String ROLE_PREFIX = "ROLE_";

    private final SecUsersDao secUsersDao;
    private final WebUserDao webUserDao;

    public AamUserServiceImpl(SecUsersDao secUsersDao, WebUserDao webUserDao) {
        this.secUsersDao = secUsersDao;
        this.webUserDao = webUserDao;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        SecUsers secUser;
        try {
            secUser = secUsersDao.getSecUserByUsername(username);
        } catch (NoRecordException e) {
            // Spring Security expects UsernameNotFoundException for an unknown login, so the DAO's
            // missing-record exception is translated here.
            throw new UsernameNotFoundException("User " + username + " not found");
        }
        // A permission named X becomes authority ROLE_X, so hasRole checks with the bare name
        // match it.
        List<GrantedAuthority> authorities = webUserDao.getPermissionsOfUser(secUser.getId()).stream()
                .<GrantedAuthority>map(permission -> new SimpleGrantedAuthority(ROLE_PREFIX + permission.name()))
                .toList();
        String hash = secUser.getBcrypthash();
        // Spring's User refuses a null password, so an account without a hash gets an empty one
        // with enabled false, and its sign-in fails as disabled. The other three account flags are
        // always true.
        return new User(secUser.getLogin(), hash == null ? "" : hash, hash != null, true, true, true, authorities);
    }
}
